/*
 * Payload formats; FlowLogger passes TEXT for entry and exit records and JSON for parameters.
 */
package com.telvitec.coupler.logging;

public enum MessageType {
  TEXT,
  JSON,
  XML,
  STACKTRACE,
  JSONARRAY;
}
