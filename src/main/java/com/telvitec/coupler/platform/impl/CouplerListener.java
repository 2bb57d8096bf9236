/*
 * Starts a flow run from a listener's result. The five-argument handleListenRequest looks up the
 * flow version ID and then the flow JSON from the cache, and passes both to the seven-argument
 * overload. That overload registers a per-request Context in the shared GlobalRequestContext and
 * stores the listener's "result" in the "PIPELINE_DATA" local map under the request ID. It then
 * picks the node after node "0", stores that node's inputs and sends it a message on the event
 * bus. paramUtils is assigned in start, so the handlers depend on the verticle being deployed
 * first.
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
import com.telvitec.coupler.platform.spi.ListenerRequestHandler;
import com.telvitec.coupler.platform.utils.FlowJsonUtils;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

import java.net.HttpURLConnection;
import java.util.Optional;

/**
 * Coupler Listener implementation of listener-request handler
 */
public class CouplerListener extends AbstractVerticle implements ListenerRequestHandler {

    private static final CouplerLogger LOGGER = CouplerLogger.getLogger(CouplerListener.class);

    /**
     * Passed as a plain string to the caller's promise when either cache lookup in the composed
     * chain fails.
     */
    private static final String FLOW_VERSION_RETRIEVE_FAILED = "FLOW_VERSION_RETRIEVE_FAILED";

    /**
     * Used both as the debug text and as the CouplerException message, paired with HTTP 404, when
     * the cache yields no flow JSON.
     */
    private static final String FLOW_NOT_FOUND = "FLOW_NOT_FOUND";
    private final GlobalRequestContext globalRequestContext;
    private final CacheUtil cacheUtil;

    /**
     * Not final because it needs the deployed verticle's vertx instance, which only exists once
     * start runs; it is null before that.
     */
    private ParamUtils paramUtils;

    public CouplerListener() {
        globalRequestContext = GlobalRequestContext.getInstance();
        cacheUtil = CacheUtil.getInstance();
    }

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        this.paramUtils = ParamUtils.getInstance(vertx);
    }

    @Override
    public void handleListenRequest(String requestId, String coRelationId, String flowName, String flowVersionId, JsonObject flowJson, JsonObject listenerResult, Promise<JsonObject> resultPromise) {

        // The Context wraps resultPromise, so every later step answers the caller through
        // context.getReplyHandler(); it is stored first so that later code can find it by request
        // ID.
        globalRequestContext.putRequestContext(requestId, new Context(requestId, flowVersionId, flowName, resultPromise));
        LOGGER.trace(requestId, "handleListenRequest", MessageType.TEXT, "Stored listener context");

        //Store result to pipeline
        vertx.sharedData().getLocalMap("PIPELINE_DATA").put(requestId, listenerResult.getJsonObject("result"));

        // Routing below uses the stored context's flow JSON, while storeInputs receives the
        // flowJson argument.
        final Context context = globalRequestContext.getRequestContext(requestId);
        // Treats the listener as node "0" and asks FlowJsonUtils for the node that follows it,
        // given the listener result; an empty Optional means nothing follows.
        Optional<String> optionalNext = FlowJsonUtils.getNext(requestId, "0", context.getFlowJson(), listenerResult);
        if (optionalNext.isPresent()) {
            String nextNode = optionalNext.get();
            LOGGER.debug(requestId, "0", flowVersionId, "handleListenRequest", MessageType.TEXT, "Next node is " + nextNode);

            //retrieve next node input from the current context
            paramUtils.storeInputs(requestId, flowVersionId, flowJson, nextNode)

                    .onFailure(throwable -> {
                        LOGGER.error(requestId, "0", flowVersionId, "handleListenRequest", MessageType.TEXT, "error while updating input to pipeline", throwable);
                        // The request fails and its context and pipeline data are dropped.
                        context.getReplyHandler().fail(new CouplerException(requestId, "Error while storing node input for " + nextNode));
                        globalRequestContext.removeContext(requestId);
                        paramUtils.removePipelineData(requestId);
                    })

                    .onSuccess(result -> {
            // Runs only after the next node's inputs are stored, so the node finds them when the
            // message arrives; retry count 0 marks the first attempt.
            String nextEventId = FlowJsonUtils.getEventId(context.getFlowJson(), nextNode);
            DeliveryOptions deliveryOptions = RequesterUtils.getDeliveryOptions(requestId, context.getFlowVersionId(), flowName, nextNode, 0, context.getFlowJson());
            JsonObject message = RequesterUtils.getRequestData(requestId, context.getFlowVersionId(), nextNode);
            LOGGER.debug(requestId,
                    "Invoking next event :" + nextEventId);
                vertx.eventBus()
                        .send(nextEventId, message, deliveryOptions);
            });

        } else {
            LOGGER.debug(requestId, "0", flowVersionId, "invokeNext", MessageType.TEXT, "Next is not present, hence replying to context");
            // A flow with no node after the listener fails the request instead of completing it,
            // and its context and pipeline data are dropped.
            context.getReplyHandler().fail(new CouplerException(requestId, "No nodes to process"));
            globalRequestContext.removeContext(requestId);
            paramUtils.removePipelineData(requestId);
        }
    }


    @Override
    public final void handleListenRequest(String requestId, String coRelationId, String flowName, JsonObject listenerResult, Promise<JsonObject> resultPromise) {

        LOGGER.info(requestId, "Handling request from listener");

        // The flow JSON is fetched only after the version ID resolves. The inner onFailure and
        // onSuccess return the same future, so a failed flow fetch also fails the composed future
        // and reaches the outer onFailure with FLOW_VERSION_RETRIEVE_FAILED.
        cacheUtil.getFlowVersionIdAsync(flowName)
                .compose(flowVersionId ->
                        cacheUtil.getFlowAsync(flowName)
                                .onFailure(throwable -> LOGGER.error(requestId, "Error while getting flow JSON", throwable))

                                .onSuccess(flowJson -> {
                                    LOGGER.debug(requestId, "handleListenRequest", MessageType.TEXT, "Flow json and version retrieve complete, name:" + flowName + " flowVersionId:" + flowVersionId);
                                    // A null flow answers 404 before any context or pipeline data
                                    // is created, so there is nothing to clean up.
                                    if (flowJson == null) {
                                        LOGGER.debug(requestId, "handleListenRequest", MessageType.TEXT, FLOW_NOT_FOUND);
                                        resultPromise.fail(new CouplerException(HttpURLConnection.HTTP_NOT_FOUND, FLOW_NOT_FOUND, requestId));
                                        return;
                                    }
                                    handleListenRequest(requestId, coRelationId, flowName, flowVersionId, flowJson, listenerResult, resultPromise);
                                }))

                .onFailure(throwable -> {
                    LOGGER.error(requestId, "handleListenRequest", MessageType.TEXT, "error while retrieving Flow version ID", throwable);
                    resultPromise.fail(FLOW_VERSION_RETRIEVE_FAILED);
                });

    }

    @Override
    public JsonObject getFlow(String flowName) {
        // Synchronous counterpart of getFlowAsync that reads the cache directly.
        return cacheUtil.getFlow(flowName);
    }

    @Override
    public String getFlowVersionId(String flowName) {
        return cacheUtil.getFlowVersionId(flowName);
    }


}
