/*
 * Serializable model of a named, scripted function with an id, signature, JSON arguments, return
 * and data types, and a category that tells a plain function from a masking one. Instances come
 * from one of four constructors, or from the no-argument one followed by setters that return the
 * same instance for chaining. equals, hashCode and toString all cover the same eight fields.
 */
package com.telvitec.coupler.models;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Objects;

public class Function implements Serializable {

	private static final long serialVersionUID = -7575240557115690064L;
	private long id;
	private String name;
	private String signature;
	/**
	 * Starts null; only constructors that take arguments set it, so a Function from the
	 * no-argument constructor has none until setArguments is called.
	 */
	private JsonObject arguments = null;
	private String script;
	private String return_type;
	private String data_type;
	private Category category = null;
	

	
	public Function() {
		super();
	}

	/**
	 * Leaves id at 0 and signature and data_type at null; only the eight-argument constructor
	 * fills every field.
	 */
	public Function(String name, JsonObject arguments, String script, String return_type, Category category) {
		super();
		this.name = name;
		this.arguments = arguments;
		this.script = script;
		this.return_type = return_type;
		this.category = category;
	}
	
	public Function(long id, String name, JsonObject arguments, String script, String return_type, Category category) {
		super();
		this.id = id;
		this.name = name;
		this.arguments = arguments;
		this.script = script;
		this.return_type = return_type;
		this.category = category;
	}


	public Function(long id, String name, String signature, JsonObject arguments, String script, String return_type,
			String data_type, Category category) {
		super();
		this.id = id;
		this.name = name;
		this.signature = signature;
		this.arguments = arguments;
		this.script = script;
		this.return_type = return_type;
		this.data_type = data_type;
		this.category = category;
	}

	public long getId() {
		return id;
	}

	public Function setId(long id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public Function setName(String name) {
		this.name = name;
		return this;
	}

	public String getSignature() {
		return signature;
	}

	public Function setSignature(String signature) {
		this.signature = signature;
		return this;
	}

	public JsonObject getArguments() {
		return arguments;
	}

	public Function setArguments(JsonObject arguments) {
		this.arguments = arguments;
		return this;
	}

	public String getScript() {
		return script;
	}

	public Function setScript(String script) {
		this.script = script;
		return this;
	}

	public String getReturn_type() {
		return return_type;
	}

	public Function setReturn_type(String return_type) {
		this.return_type = return_type;
		return this;
	}

	public String getData_type() {
		return data_type;
	}

	public Function setData_type(String data_type) {
		this.data_type = data_type;
		return this;
	}
	
	public Category getCategory() {
		return category;
	}

	public Function setCategory(Category category) {
		this.category = category;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Function function = (Function) o;
		// name, arguments, script and return_type are compared by calling equals on this object's
		// own fields, so they must be non-null on the receiver; signature and data_type use
		// Objects.equals, and category is an enum compared with ==.
		return id == function.id && name.equals(function.name) && Objects.equals(signature, function.signature)
				&& arguments.equals(function.arguments) && script.equals(function.script)
				&& return_type.equals(function.return_type) && Objects.equals(data_type, function.data_type) && category == function.category;
	}

	@Override
	public int hashCode() {
		// Covers the same eight fields that equals compares, so equal functions hash alike.
		return Objects.hash(id, name, signature, arguments, script, return_type, data_type, category);
	}

	@Override
	public String toString() {
		// Includes the whole script text between quotes, so the string grows with the script's
		// length.
		return "Function{" + "id=" + id + ", name='" + name + '\'' + ", signature='" + signature + '\''
				+ ", arguments=" + arguments + ", script='" + script + '\'' + ", return_type='" + return_type + '\''
				+ ", data_type='" + data_type + '\'' + ", category=" + category + '}';
	}

	/**
	 * Marks a function as an ordinary one or a masking one; a null category is allowed and equals
	 * only another null.
	 */
	public enum Category {
		FUNCTION,
		MASKING_FUNCTION
	}
}
