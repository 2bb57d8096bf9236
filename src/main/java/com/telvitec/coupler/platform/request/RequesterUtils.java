/*
 * Builds the event-bus delivery headers that tag a message with its request, flow, node and retry
 * attempt, plus a minimal request payload.
 */
package com.telvitec.coupler.platform.request;

import com.telvitec.coupler.platform.utils.FlowJsonUtils;

import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

public class RequesterUtils {

    /**
     * Header values are all strings: the retry count is converted to text, and is_logical_node is
     * "true" or "false" depending on how FlowJsonUtils classifies the node in the flow JSON.
     */
    public static DeliveryOptions getDeliveryOptions(String requestId, String flowVersionId, String flowIdentifier, String nodeId, int retry, JsonObject flowJson) {
        return new DeliveryOptions()
                .addHeader("request_id", requestId)
                .addHeader("flow_version_id", flowVersionId)
                .addHeader("fullFlowName", flowIdentifier)
                .addHeader("node_id", nodeId)
                .addHeader("retry_count", String.valueOf(retry))
                .addHeader("is_logical_node", String.valueOf(FlowJsonUtils.isLogicalNode(nodeId, flowJson)));
    }

    /**
     * The payload carries only the request id.
     */
    public static JsonObject getRequestData(String requestId, String flowVersionId, String nodeId) {
        return new JsonObject().put("request_id", requestId);
    }
}
