/*
 * Context bundles what one request needs while its flow runs: the request id, the flow version id,
 * the flow identifier and the promise that receives the final JSON reply. Flow JSON is not held
 * here but looked up on demand through the GlobalRequestContext singleton, keyed by the flow
 * identifier.
 */
package com.telvitec.coupler.platform.request;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class Context {
    /**
     * Taken once per Context so that getFlowJson can reach the shared flow cache.
     */
    private final GlobalRequestContext globalRequestContext = GlobalRequestContext.getInstance();
    private final String requestId;
    private final String flowVersionId;
    private final String flowIdentifier;
    private final Promise<JsonObject> replyHandler;

    public Context(String requestId, String flowVersionId, String flowIdentifier, Promise<JsonObject> replyHandler) {
        this.requestId = requestId;
        this.flowVersionId = flowVersionId;
        this.flowIdentifier = flowIdentifier;
        this.replyHandler = replyHandler;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getFlowVersionId() {
        return flowVersionId;
    }

    public String getFlowIdentifier() {
        return flowIdentifier;
    }

    public JsonObject getFlowJson() {
        // The lookup is keyed by flowIdentifier, not flowVersionId; if the cache lookup throws
        // ExecutionException, the stack trace is printed and null is returned, so callers must
        // handle a null flow.
        try {
            return globalRequestContext.getFlowJson(flowIdentifier);
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Promise<JsonObject> getReplyHandler() {
        return replyHandler;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Context context = (Context) o;
        // Equality needs all four fields to match, so two contexts for the same request id but
        // different reply promises are not equal.
        return this.requestId.equals(context.requestId) && this.flowVersionId.equals(context.flowVersionId)
                && this.flowIdentifier.equals(context.flowIdentifier) && this.replyHandler.equals(context.replyHandler);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping the two consistent.
        return Objects.hash(this.requestId, flowVersionId, flowIdentifier, replyHandler);
    }

    @Override
    public String toString() {
        return "Context{" +
                "requestId='" + requestId + '\'' +
                ", flowVersionId='" + flowVersionId + '\'' +
                ", flowIdentifier='" + flowIdentifier + '\'' +
                ", replyHandler=" + replyHandler +
                '}';
    }
}
