/*
 * Declares callbacks that handle a listener request for a flow, with or without a flow version and
 * flow JSON, and report the result through a Promise, plus lookups of a flow and its version id by
 * flow id.
 */
package com.telvitec.coupler.platform.spi;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.UUID;

public interface ListenerRequestHandler {

   /**
    * Returns a new random UUID string on every call, so the id depends on no input.
    */
   static String generateRequestId() {
    return UUID.randomUUID().toString();
  }

  void handleListenRequest(String requestId, String coRelationId, String flowName, String flowVersionId,
      JsonObject flowJson, JsonObject listenerResult, Promise<JsonObject> resultPromise);

  void handleListenRequest(String requestId, String coRelationId, String flowName, JsonObject listenerResult,
      Promise<JsonObject> resultPromise);

  JsonObject getFlow(String flowId);

  String getFlowVersionId(String flowId);
}
