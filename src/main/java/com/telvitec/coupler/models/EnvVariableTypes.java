/*
 * Lists the four kinds of value an environment variable may declare.
 */
package com.telvitec.coupler.models;

public enum  EnvVariableTypes {
	
	Number,
	String,
	JSON,
	XML
}
