/*
 * Reads node routing from a flow JSON whose "nodes" object maps node ids to node objects. The
 * two-argument getNext returns a node's "next" map, and the four-argument form picks the next node
 * id from that map using the event's integer "Result", falling back to key "0".
 */
package com.telvitec.coupler.platform.utils;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.logging.MessageType;

import io.vertx.core.json.JsonObject;

import java.util.Optional;

public class FlowJsonUtils {

  public static final CouplerLogger LOGGER = CouplerLogger.getLogger(FlowJsonUtils.class);

  public static JsonObject getNext(final JsonObject flowJson, String currentNodeId) {

    return flowJson.getJsonObject("nodes").getJsonObject(currentNodeId).getJsonObject("next");

  }

  public static String getEventId(JsonObject flowJson, String nodeId) {

    return flowJson.getJsonObject("nodes").getJsonObject(nodeId).getString("function_id");

  }

  public static Optional<String> getNext(String requestId, String currentNodeId,
      final JsonObject flowJson, JsonObject subscriberEvent) {
    JsonObject next = getNext(flowJson, currentNodeId);
    if (next == null) {
      LOGGER.trace(requestId, "getZeroNext", MessageType.TEXT, "Next not present");
      return Optional.empty();
    }
    // For example, with next {"1":"b","0":"a"}, Result 1 gives "b", while Result 2 or no Result
    // gives "a".
    Integer result = subscriberEvent.getInteger("Result");

    if (result != null && next.containsKey(String.valueOf(result))) {
      return Optional.of(next.getString(String.valueOf(result)));
    }

    // A null or empty "0" target counts as no next node.
    if (next.containsKey("0") && next.getValue("0") != null
        && !next.getString("0").isEmpty()) {
      return Optional.of(next.getString("0"));

    }

    return Optional.empty();
  }

  public static boolean isLogicalNode(String nodeId, JsonObject flowJson) {

    JsonObject nodeJson = flowJson.getJsonObject("nodes").getJsonObject(nodeId);
    if (!nodeJson.containsKey("next")) {
      return false;

    }

    // A node counts as logical only when its next map has exactly three entries, and a node with
    // no "next" key is never logical.
    return nodeJson.getJsonObject("next").size() == 3;

  }

}
