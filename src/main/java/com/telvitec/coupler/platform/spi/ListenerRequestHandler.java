package com.telvitec.coupler.platform.spi;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.UUID;

public interface ListenerRequestHandler {

   /**
    * Each call returns a new random UUID string, unrelated to the flow or payload.
    */
   static String generateRequestId() {
    return UUID.randomUUID().toString();
  }

  void handleListenRequest(String lookUpId, String flowId, String flowVersionId, String nodeId,
      JsonObject headers, JsonObject payload, Promise<JsonObject> startRequest);

  void handleListenRequest(String lookUpId, String flowId, String nodeId, JsonObject payload,
      Promise<JsonObject> startRequest);

  JsonObject getFlow(String flowId);

  String getFlowVersionId(String flowId);
}
