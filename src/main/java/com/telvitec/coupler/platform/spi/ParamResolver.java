/*
 * Functional interface, so a lambda can supply it, returning a node's resolved parameters from
 * flow and pipeline data.
 */
package com.telvitec.coupler.platform.spi;

import io.vertx.core.json.JsonObject;

@FunctionalInterface
public interface ParamResolver {


  public JsonObject resolve(String requestId, String flowVersionId, String nextNode,
      JsonObject processedData, JsonObject flowJson, JsonObject pipelineData);


}
