/*
 * Serializable data holder for a named environment variable with an id, value, description, type
 * and schema, built through chained setters that each return the same instance.
 */
package com.telvitec.coupler.models;

import java.io.Serializable;
import java.util.Objects;

public class EnvVariable implements Serializable {

	private static final long serialVersionUID = -7575240557115690064L;
	
	private long id;

	private String name;

	/**
	 * Held as Object so the field can carry any of the kinds in EnvVariableTypes; nothing here
	 * checks that the value matches the declared type.
	 */
	private Object value;

	private String description;

	private EnvVariableTypes type;
	
	private Object schema; 

	public long getId() {
		return id;
	}

	public EnvVariable setId(long id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public EnvVariable setName(String name) {
		this.name = name;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public EnvVariable setValue(Object value) {
		this.value = value;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public EnvVariable setDescription(String description) {
		this.description = description;
		return this;
	}

	public EnvVariableTypes getType() {
		return type;
	}

	public EnvVariable setType(EnvVariableTypes type) {
		this.type = type;
		return this;
	}

	public Object getSchema() {
		return schema;
	}

	public EnvVariable setSchema(Object schema) {
		this.schema = schema;
		return this;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		EnvVariable that = (EnvVariable) o;
		// name and value are compared by calling equals on this object's own fields, so both must
		// be set on the receiver; description and schema go through Objects.equals and may be
		// null.
		return id == that.id && name.equals(that.name) && value.equals(that.value)
				&& Objects.equals(description, that.description) && type == that.type
				&& Objects.equals(schema, that.schema);
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, keeping the two consistent for sets and
		// map keys.
		return Objects.hash(id, name, value, description, type, schema);
	}

	@Override
	public String toString() {
		return "EnvVariable{" + "id=" + id + ", name='" + name + '\'' + ", value=" + value + ", description='"
				+ description + '\'' + ", type=" + type + ", schema='" + schema + '\'' + '}';

	}

}
