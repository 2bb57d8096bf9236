/*
 * Runs a flow node by node over the Vert.x event bus, keeping per-request state in two shared
 * stores keyed by request ID: the GlobalRequestContext entry that holds the caller's reply
 * promise, and the pipeline data reached through ParamUtils. handleListenRequest seeds both and
 * sends the first node after the trigger. Each node reads its input through getInput and reports
 * back through handleNodeSuccess or one of the handleNodeError overloads. Those methods record the
 * outcome with updateResult and then either continue through invokeNext or invokeNode, or end the
 * request. Every path that ends a request answers the reply handler and then removes both the
 * context and the pipeline data. Messages carry request_id in their body and node_id and
 * retry_count in their headers.
 */
package com.telvitec.coupler.platform.impl;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.logging.MessageType;
import com.telvitec.coupler.platform.cache.CacheUtil;
import com.telvitec.coupler.platform.exception.CouplerException;
import com.telvitec.coupler.platform.request.Context;
import com.telvitec.coupler.platform.request.GlobalRequestContext;
import com.telvitec.coupler.platform.request.ParamUtils;
import com.telvitec.coupler.platform.request.RequesterUtils;
import com.telvitec.coupler.platform.spi.Trigger;
import com.telvitec.coupler.platform.utils.FlowJsonUtils;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * Coupler implementation of Trigger
 */
public class TriggerNode extends AbstractVerticle implements Trigger {

    private static final CouplerLogger LOGGER = CouplerLogger.getLogger(TriggerNode.class);
    /**
     * Together with ERROR, these are the keys of the JSON reply sent when retries run out; ERROR
     * is also the key under which a failed attempt's error is recorded.
     */
    private static final String TRANSACTION_ID = "transaction ID";
    private static final String ERROR = "error";

    /**
     * Assigned in start because it needs the deployed verticle's vertx; it is null before
     * deployment.
     */
    private ParamUtils paramUtils;

    private final GlobalRequestContext globalRequestContext;

    private final CacheUtil cacheUtil;

    public TriggerNode() {
        this.globalRequestContext = GlobalRequestContext.getInstance();
        this.cacheUtil = CacheUtil.getInstance();
    }

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        this.paramUtils = ParamUtils.getInstance(vertx);
    }

    @Override
    public void handleListenRequest(String requestId, String coRelationId, String flowName,
                                    String flowVersionId, JsonObject flowJson, JsonObject listenerResult,
                                    Promise<JsonObject> resultPromise) {

        // The context carries resultPromise, so all later steps reply to the caller through it.
        Context context = new Context(requestId, flowVersionId, flowName, resultPromise);

        globalRequestContext.putRequestContext(requestId, context);
        LOGGER.trace(requestId, "handleListenRequest", MessageType.TEXT, "Stored listener context");

        //Store result to pipeline
        this.vertx.sharedData().getLocalMap("PIPELINE_DATA").put(requestId, listenerResult.getJsonObject("result"));

        final Context requestContext = globalRequestContext.getRequestContext(requestId);
        // The trigger counts as node "0"; the next node is chosen from its result, and an empty
        // Optional means nothing follows.
        Optional<String> optionalNext = FlowJsonUtils.getNext(requestId, "0", requestContext.getFlowJson(), listenerResult);

        if (optionalNext.isPresent()) {
            String nextNode = optionalNext.get();
            LOGGER.debug(requestId, "0", flowVersionId, "handleListenRequest",
                    MessageType.TEXT, "Next node is " + nextNode);

            //retrieve next node input from the current context

            paramUtils.storeInputs(requestId, flowVersionId, flowJson, nextNode)
                    .onFailure(throwable -> {
                        LOGGER.error(requestId, "0", flowVersionId,
                                "handleListenRequest", MessageType.TEXT, "error while updating input to pipeline", throwable);
                        // A failure to store inputs ends the request: the promise fails and both
                        // shared stores drop the request ID.
                        requestContext.getReplyHandler().fail(new CouplerException(requestId, "Error while storing node input for " + nextNode));
                        globalRequestContext.removeContext(requestId);
                        paramUtils.removePipelineData(requestId);
                    })
                    .onSuccess(result -> {
                        // Sent only after inputs are stored, with retry count 0 for the first
                        // attempt.
                        String nextEventId = FlowJsonUtils.getEventId(requestContext.getFlowJson(), nextNode);
                        DeliveryOptions deliveryOptions = RequesterUtils.getDeliveryOptions(requestId,
                                requestContext.getFlowVersionId(), flowName, nextNode,
                                0, requestContext.getFlowJson());
                        JsonObject message = RequesterUtils.getRequestData(requestId,
                                requestContext.getFlowVersionId(), nextNode);
                        LOGGER.debug(requestId,
                                "Invoking next event :" + nextEventId);
                        vertx.eventBus()
                                .send(nextEventId, message, deliveryOptions);
                    });

        } else {
            LOGGER.debug(requestId, "0", flowVersionId, "invokeNext",
                    MessageType.TEXT, "Next is not present, hence replying to context");
            // With nothing after the trigger, the request fails rather than completing.
            requestContext.getReplyHandler().fail(new CouplerException(requestId, "No nodes to process"));
            globalRequestContext.removeContext(requestId);
            paramUtils.removePipelineData(requestId);
        }
    }

    @Override
    public Future<JsonObject> getInput(Message<Object> event) {
        return Future.future(promise -> {
            try {
                // The body must be a JsonObject with request_id. A wrong type, a missing pipeline
                // or a missing retry_count header throws, and the catch below turns that into a
                // failed future.
                JsonObject message = (JsonObject) event.body();
                //get pipeline data
                JsonObject pipeline = paramUtils.getPipelineData(message.getString("request_id"));
                String nodeId = event.headers().get("node_id");
                // retry_count indexes the node's array of per-attempt entries, so each attempt
                // reads its own stored input.
                int retryCount = Integer.parseInt(event.headers().get("retry_count"));
                if (pipeline.containsKey(nodeId)) {   //check if node id is present in the pipeline

                    JsonArray nodeResultArray = pipeline.getJsonArray(nodeId);
                    // Example: retry_count 2 against an array of two entries (indexes 0 and 1)
                    // fails with HTTP 500 instead of reading past the end.
                    if (retryCount >= nodeResultArray.size()) {
                        promise.fail(new CouplerException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Request data not present for retry count of" + retryCount));
                        return;
                    }
                    LOGGER.traceHintMasked(event, MessageType.JSON, "pipeline data for the node", nodeResultArray.getJsonObject(retryCount));
                    // Each attempt entry keeps the node's input under "input"; only that object is
                    // handed to the node.
                    promise.complete(nodeResultArray.getJsonObject(retryCount).getJsonObject("input"));
                } else {
                    LOGGER.error(event, MessageType.TEXT, "Request data not present for node " + nodeId);
                    promise.fail(new CouplerException(HttpURLConnection.HTTP_INTERNAL_ERROR,"Request data not present for node " + nodeId));
                }

            } catch (Exception e) {
                promise.fail(e);
                LOGGER.error(event, MessageType.TEXT, "error in retrieving input", e);
            }
        });
    }

    @Override
    public void handleNodeSuccess(Message<Object> currentEvent, JsonObject result) {
        LOGGER.info(currentEvent, MessageType.TEXT, "Received response from node :" + currentEvent.address());
        LOGGER.traceMasked(currentEvent, MessageType.JSON, result);
        JsonObject eventMessage = (JsonObject) currentEvent.body();
        String requestId = eventMessage.getString("request_id");
        String nodeId = currentEvent.headers().get("node_id");
        // Status code 0 records the result under output_parameters of attempt 0. The next node is
        // then chosen from this result and started at retry 0.
        updateResult (currentEvent, 0, result);
        invokeNext (requestId, nodeId, 0, result);
    }

    @Override
    public void handleNodeError(Message<Object> currentEvent, String errorCode, String errorMessage, String details) {

        com.telvitec.coupler.node.models.Error error = new com.telvitec.coupler.node.models.Error(errorCode, errorMessage, details);
        LOGGER.errorMasked(currentEvent, MessageType.JSON, error.toJson());
        String requestId = ((JsonObject) currentEvent.body()).getString("request_id");
        Context context = globalRequestContext.getRequestContext(requestId);
        String nodeId = currentEvent.headers().get("node_id");
        int retriedCount = Integer.parseInt(currentEvent.headers().get("retry_count"));
        String action = null;
        JsonObject exceptionData = null;

        JsonObject flowJson = context.getFlowJson();
        // The node's entry under flowJson "nodes" must have an "exceptions" object, keyed by error
        // code.
        JsonObject nodeException = flowJson.getJsonObject("nodes")
                .getJsonObject(nodeId)
                .getJsonObject("exceptions");
        // An action listed on the node for this error code takes precedence. Otherwise the
        // flow-level default_action applies, with the flow's properties when the node has no entry.
        if (nodeException.containsKey(errorCode)) {
            exceptionData = nodeException.getJsonObject(errorCode);
            action = exceptionData.getString("action");
        }

        // If the node lists no action for this error code, or lists the code without an action,
        // the flow's default_action applies. exceptionData falls back to the flow-level
        // "exceptions" object only when the node had no entry at all; otherwise the node's entry
        // still supplies the properties.
        if (action == null) {
            action = flowJson.getJsonObject("exceptions")
                    .getString("default_action");
            if (exceptionData == null) {
                exceptionData = flowJson.getJsonObject("exceptions");
            }
        }

        LOGGER.error(requestId, nodeId, context.getFlowVersionId(), "handleNodeError", MessageType.TEXT, "Error handling action:" + action);
        // The error is recorded under "error" with status 1 before the action runs, so a retry
        // still leaves the failed attempt's entry in the pipeline.
        updateResult(currentEvent, 1, error.toJson());

        // action must be non-null here, which means that without a node action the flow's
        // "exceptions" must define default_action.
        switch (action) {

            case "Stop":
                // Stop fails the caller with the encoded error JSON string rather than an
                // exception object.
                context.getReplyHandler().fail(error.toJson().encode());
                globalRequestContext.removeContext(requestId);
                paramUtils.removePipelineData(requestId);
                break;

            case "Continue": //call the next handler
                // Continue routes onward from the failing node, using the error JSON as its
                // result, so the flow's routing decides where an error leads.
                invokeNext(requestId, nodeId, 0, error.toJson());
                break;

            case "Retry":

                JsonObject properties = exceptionData.getJsonObject("properties");
                int maxRetries = properties.getInteger("number_of_retries");
                // retriedCount comes from the failed message's header. Example: with
                // number_of_retries 3, failures at counts 0, 1 and 2 schedule attempts 1, 2 and 3,
                // and a failure at count 3 stops the request.
                if (retriedCount < maxRetries) {
                    int retryCount = retriedCount + 1;
                    //retry after this interval
                    vertx.setTimer(properties.getLong("retry_interval"), handler -> {
                        LOGGER.debug(requestId, nodeId, context.getFlowVersionId(),
                                "handleNodeError", MessageType.TEXT, "Retry attempt " + retryCount + " for node " + nodeId);
                        invokeNode(requestId, nodeId, retryCount);
                    });
                } else {
                    LOGGER.transaction(requestId, "Maximum retries exceeded for" + nodeId + ", hence stopping execution");
                    // The reply names the request ID as the transaction ID and the node whose
                    // retries ran out.
                    JsonObject response = new JsonObject().put(TRANSACTION_ID , requestId)
                            .put(ERROR, "Maximum retries exceeded for " + nodeId);
                    context.getReplyHandler().fail(response.encode());
                    globalRequestContext.removeContext(requestId);
                    paramUtils.removePipelineData(requestId);
                }
                break;

            case "Goto":
                // goto_node is stored as an integer and turned into the string node ID used
                // everywhere else; the target starts at retry 0.
                String gotoNode = String.valueOf(exceptionData.getJsonObject("properties")
                        .getInteger("goto_node"));
                invokeNode(requestId, gotoNode,0);
                break;
            // Any other action value takes no step, so the request stays registered and its
            // promise stays open.
            default:
                break;
        }
    }

    @Override
    public void handleNodeError(Message<Object> currentEvent, Throwable throwable, String errorMessage) {
        StringWriter writer = new StringWriter();
        // The full stack trace becomes the error details.
        throwable.printStackTrace(new PrintWriter(writer));

        // The exception's simple class name, for example IOException, serves as the error code, so
        // node exception entries can be keyed by exception type.
        String errorCode = throwable.getClass().getSimpleName();
        this.handleNodeError(currentEvent, errorCode, errorMessage, writer.toString());
    }

    @Override
    public void handleCustomFaultResponse(Message<Object> currentEvent, JsonObject faultResponse) {
        String requestId = ((JsonObject) currentEvent.body())
                .getString("request_id");
        Context context = globalRequestContext.getRequestContext(requestId);
        // A custom fault completes the promise instead of failing it, so the caller receives
        // faultResponse as an ordinary result.
        context.getReplyHandler().complete(faultResponse);
        globalRequestContext.removeContext(requestId);
        paramUtils.removePipelineData(requestId);
    }

    @Override
    public void invokeNode(String requestId, String nodeId, int retryCount) {
        Context context = globalRequestContext.getRequestContext(requestId);
        // Inputs are stored first so that the node finds them under its retry index when the
        // message arrives; a storage failure ends the request.
        paramUtils.storeInputs(requestId, context.getFlowVersionId(), context.getFlowJson(), nodeId)
                .onSuccess(voidResult -> {
                    String nextEventId = FlowJsonUtils.getEventId(context.getFlowJson(), nodeId);
                    DeliveryOptions deliveryOptions = RequesterUtils.getDeliveryOptions(requestId, context.getFlowVersionId(),
                            context.getFlowIdentifier(), nodeId,
                            retryCount, context.getFlowJson());
                    JsonObject message = RequesterUtils.getRequestData(requestId, context.getFlowVersionId(), nodeId);
                    LOGGER.info(requestId,
                            "Invoking next event :" + nextEventId);
                    vertx.eventBus()
                            .send(nextEventId, message, deliveryOptions);
                })
                .onFailure(throwable -> {
                    LOGGER.error(requestId, "invokeNext", MessageType.TEXT, "error while storing input", throwable);
                    context.getReplyHandler()
                            .fail(new CouplerException(requestId, "Error while storing node input for " + nodeId));
                    globalRequestContext.removeContext(requestId);
                    paramUtils.removePipelineData(requestId);
                });
    }

    @Override
    public JsonObject getFlow(String flowName) {
        return cacheUtil.getFlow(flowName);
    }

    @Override
    public String getFlowVersionId(String flowName) {
        return cacheUtil.getFlowVersionId(flowName);
    }

    /**
     * This function updates the result to pipeline
     */
    public void updateResult(Message<Object> event, int executionStatusCode, JsonObject result) {

        // Errors here are only logged, so callers still go on to route or run the error action
        // even when recording fails.
        try {

            JsonObject eventMessage = (JsonObject) event.body();
            String requestId = eventMessage.getString("request_id");
            String nodeId = event.headers().get("node_id");
            int retryCount = Integer.parseInt(event.headers().get("retry_count"));

            JsonObject pipelineData = paramUtils.getPipelineData(requestId);
            if (pipelineData != null) {
                //updating node result to pipeline data with summary of results after every retry
                JsonArray nodeResultArray = pipelineData.getJsonArray(nodeId);
                // The node's array must already hold an entry at this retry index; that entry is
                // updated in place instead of a new one being appended.
                JsonObject nodeResult = nodeResultArray.getJsonObject(retryCount);

                //updated node data to combine output parameters and execution status code

                switch(executionStatusCode) {
                    // Status 0 stores the result as output_parameters, status 1 stores it under
                    // "error", and any other code stores no result.
                    case 0:
                        nodeResult.put("output_parameters", result); break;
                    case 1:
                        nodeResult.put(ERROR, result); break;
                    default:
                }
                // Each attempt is stamped with its local finish time and status code.
                nodeResult.put("out-time", LocalDateTime.now().toString())
                       .put("nodeExecutionStatusCode", executionStatusCode);


                LOGGER.traceHintMasked(event, MessageType.JSON, "node result after retry" + retryCount, nodeResult);
                // The array and the pipeline are written back and saved through putPipelineData
                // under the same request ID.
                nodeResultArray.set(retryCount, nodeResult);
                pipelineData.put(nodeId, nodeResultArray);
                paramUtils.putPipelineData(requestId, pipelineData);
            } else {
                LOGGER.error(event, MessageType.TEXT, "pipeline data is no present for request id");
            }
        } catch (Exception e) {
            LOGGER.error(event, MessageType.TEXT, "error while updating result", e);

        }
    }

    /**
     * Invoke the next
     *
     * @param requestId         Request ID
     * @param currentNodeId    Current node ID
     * @param currentResult    Current result result
     */
    public void invokeNext(String requestId, String currentNodeId,
                           int retryCount, JsonObject currentResult) {

        Context context = globalRequestContext.getRequestContext(requestId);
        // The next node is chosen from the current node and its result, which is the error JSON
        // when a Continue action called this.
        Optional<String> optionalNext = FlowJsonUtils.getNext(requestId, currentNodeId, context.getFlowJson(), currentResult);
        if (optionalNext.isPresent()) {

            LOGGER.debug("invokeNext", "Next node is " + currentNodeId);
            // The chosen node is started with the given retryCount; the callers in this class pass
            // 0.
            invokeNode(requestId, optionalNext.get(), retryCount);
        } else {
            LOGGER.debug(requestId,
                    "invokeNext", MessageType.TEXT, "Next is not present for " + currentNodeId
                            + ", replying to context");
            // With no next node the flow ends successfully, and the last node's result becomes the
            // reply.
            context.getReplyHandler().complete(currentResult);
            globalRequestContext.removeContext(requestId);
            paramUtils.removePipelineData(requestId);
        }
    }

}
