/*
 * Declares the work done on a node's event-bus message: reading its input asynchronously,
 * reporting success, an error by code or by Throwable, or a custom fault, and invoking the next
 * node with a retry count.
 */
package com.telvitec.coupler.platform.spi;

import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

public interface NodeRequestHandler {

  Future<JsonObject> getInput(Message<Object> message);

  void handleNodeSuccess(Message<Object> message, JsonObject response);

  void handleNodeError(Message<Object> message, String errorCode, String errorMessage,
      String details);

  void handleNodeError(Message<Object> message, Throwable error, String errorMessage);

  void handleCustomFaultResponse(Message<Object> message, JsonObject faultResponse);

  void invokeNode(String flowInstanceId, String nextNode, int retry);

}
