/*
 * Repeats in one interface the method signatures of ListenerRequestHandler, keeping only the
 * listen form that takes a flow version and flow JSON, and all those of NodeRequestHandler,
 * including the flow lookups by id.
 */
package com.telvitec.coupler.platform.spi;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.UUID;

public interface Trigger {

  /**
   * Like ListenerRequestHandler.generateRequestId, this returns a new random UUID string on each
   * call.
   */
  static String generateRequestId() {
    return UUID.randomUUID().toString();
  }

  void handleListenRequest(String requestId, String coRelationId, String flowName, String flowVersionId,
                           JsonObject flowJson, JsonObject listenerResult, Promise<JsonObject> resultPromise);

  Future<JsonObject> getInput(Message<Object> message);

  void handleNodeSuccess(Message<Object> message, JsonObject response);

  void handleNodeError(Message<Object> objectMessage, String errorCode, String errorMessage, String details);

  void handleNodeError(Message<Object> message, Throwable throwable, String errorMessage);

  void handleCustomFaultResponse(Message<Object> message, JsonObject faultResponse);

  void invokeNode(String requestId, String nextNodeId, int retryCount);
  JsonObject getFlow(String flowId);
  String getFlowVersionId(String flowId);

}
