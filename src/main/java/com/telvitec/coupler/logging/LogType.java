/*
 * Record categories; FlowLogger passes INPUT, OUTPUT, NODE_ENTRY and NODE_EXIT.
 */
package com.telvitec.coupler.logging;

public enum LogType {
  INPUT,  
  OUTPUT,  
  NODE_ENTRY,
  NODE_EXIT,
  FLOW_ENTRY,
  FLOW_EXIT;
}
