package com.telvitec.coupler.platform.impl;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.logging.FlowLogger;
import com.telvitec.coupler.logging.MessageType;
import com.telvitec.coupler.node.models.Error;
import com.telvitec.coupler.platform.MaskParamProcessor;
import com.telvitec.coupler.platform.constants.FlowJson;
import com.telvitec.coupler.platform.constants.NodeResult;
import com.telvitec.coupler.platform.constants.Request;
import com.telvitec.coupler.platform.exception.CouplerException;
import com.telvitec.coupler.platform.request.Context;
import com.telvitec.coupler.platform.request.GlobalRequestContext;
import com.telvitec.coupler.platform.request.ParamUtils;
import com.telvitec.coupler.platform.request.RequesterUtils;
import com.telvitec.coupler.platform.spi.NodeRequestHandler;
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
 * Drives a flow run. It stores each node's input, sends the node its request over the event bus
 * and records each attempt's result in pipeline data. It then follows the next link or the node's
 * exception action. Every ending removes the request context and the pipeline data.
 */
public class Coupler extends AbstractVerticle implements NodeRequestHandler {
	private static final CouplerLogger LOGGER = CouplerLogger.getLogger(Coupler.class);

	private final GlobalRequestContext globalRequestContext = GlobalRequestContext.getInstance();
	private static final MaskParamProcessor maskParamProcessor = MaskParamProcessor.getInstance();
	private static final String TRANSACTION_ID = "transaction ID";
	private static final String ERROR = "error";
	private ParamUtils paramUtils;

	/**
	 * Every other method uses paramUtils, so none may run before start.
	 */
	@Override
	public void start(Promise<Void> startPromise) throws Exception {
		// get an instance of the ParamUtils class
		paramUtils = ParamUtils.getInstance(vertx);
	}

	/**
	 * Retrieves the stored input parameters for the node and retry count carried
	 * by the given event.
	 *
	 * @param event The input event message.
	 * @return A Future with the JsonObject containing the node's input
	 *         parameters.
	 */

	@Override
	public Future<JsonObject> getInput(Message<Object> event) {
		return Future.future(promise -> {
			try {
				// Extract relevant data from the event
				JsonObject message = (JsonObject) event.body();
				JsonObject pipeline = paramUtils.getPipelineData(message.getString("request_id"));
				String nodeId = event.headers().get(Request.Header.NODE_ID);
				// The retry count selects the attempt entry in the node's result array: 0 is the
				// first call, 2 is the second retry.
				int retryCount = Integer.parseInt(event.headers().get(Request.Header.RETRY_COUNT));

				if (pipeline.containsKey(nodeId)) {
					// Retrieve the JSON array of results for the specified node
					JsonArray nodeResultArray = pipeline.getJsonArray(nodeId);

					// Check if the retry count is valid
					if (retryCount >= nodeResultArray.size()) {
						// A count equal to or past the array size means no input was stored for
						// that attempt, e.g. count 2 with only 2 entries.
						promise.fail(
								new CouplerException(HttpURLConnection.HTTP_INTERNAL_ERROR,
										"Request data not present for retry count of " + retryCount));
						return;
					}

					// Log the retrieval of pipeline data
					LOGGER.trace(event, MessageType.TEXT, "pipeline data for the node ID: " + nodeId);

					// Complete the promise with the input parameters
					promise.complete(nodeResultArray.getJsonObject(retryCount).getJsonObject(NodeResult.INPUT));

					// Log the node entry
					FlowLogger.nodeInLog(event, message, pipeline, nodeId, nodeResultArray);

				} else {
					// Request data not present for the node
					LOGGER.error(event, MessageType.TEXT, "Request data not present for node " + nodeId);
					promise.fail(
							new CouplerException(HttpURLConnection.HTTP_INTERNAL_ERROR,
									"Request data not present for node " + nodeId));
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

		try {
			JsonObject eventMessage = (JsonObject) currentEvent.body();
			String requestId = eventMessage.getString(Request.REQUEST_ID);
			String nodeId = currentEvent.headers().get(Request.Header.NODE_ID);

			// Status 0 stores the result as this attempt's output_parameters before the array is
			// read back below.
			updateResult(currentEvent, 0, result);

			JsonObject pipeline = paramUtils.getPipelineData(requestId);

			JsonArray nodeResultArray = pipeline.getJsonArray(nodeId);
			// The logged output is taken from the last entry, and that index is passed as the
			// attempt number to the out log.
			int nodeResultArrayIndex = nodeResultArray.size() - 1;
			JsonObject nodeOutput = nodeResultArray.getJsonObject(nodeResultArrayIndex)
					.getJsonObject(NodeResult.OUTPUT_PARAMETERS);

			Context context = globalRequestContext.getRequestContext(requestId);

			// Masking data used when logging the node output
			JsonObject preProcessedData = maskParamProcessor.getMaskingData(context.getFlowVersionId());
			JsonObject flowJson = context.getFlowJson();
			// The next node is dispatched before the out log. Context and pipeline are already
			// held here because invokeNext removes them when the flow ends.
			invokeNext(requestId, nodeId, 0, result);
			FlowLogger.nodeOutLog(currentEvent, requestId, nodeId, pipeline, nodeOutput, context,
					preProcessedData, flowJson, String.valueOf(nodeResultArrayIndex));

		} catch (Exception e) {
			LOGGER.error(currentEvent, MessageType.TEXT, "error in handlingNodeSuccess()", e);
		}
	}

	@Override
	public void handleNodeError(Message<Object> currentEvent, String errorCode, String errorMessage, String details) {
		Error error = new Error(errorCode, errorMessage, details);
		LOGGER.error(currentEvent, MessageType.TEXT, "Error occurred while handling node.");
		String requestId = ((JsonObject) currentEvent.body()).getString(Request.REQUEST_ID);
		Context context = globalRequestContext.getRequestContext(requestId);
		String nodeId = currentEvent.headers().get(Request.Header.NODE_ID);
		int retriedCount = Integer.parseInt(currentEvent.headers().get(Request.Header.RETRY_COUNT));
		String action = null;
		JsonObject exceptionData = null;

		JsonObject flowJson = context.getFlowJson();
		// Node exception entries are keyed by error code. From the Throwable overload the code is
		// the exception's simple class name, e.g. "IllegalStateException".
		JsonObject nodeException = flowJson.getJsonObject(FlowJson.NODES).getJsonObject(nodeId)
				.getJsonObject(FlowJson.Node.EXCEPTIONS);
		if (nodeException.containsKey(errorCode)) {
			exceptionData = nodeException.getJsonObject(errorCode);
			action = exceptionData.getString(FlowJson.Node.Exceptions.ACTION);
		}

		// If exception data is not present then getting the error action from default
		// action
		if (action == null) {
			// The flow-wide default applies when the node has no entry for this code, or its entry
			// has no action. Without a node entry, its properties come from the flow's exceptions.
			action = flowJson.getJsonObject(FlowJson.EXCEPTION).getString(FlowJson.Exception.DEFAULT_ACTION);
			if (exceptionData == null) {
				exceptionData = flowJson.getJsonObject(FlowJson.EXCEPTION);
			}
		}
		LOGGER.error(requestId, nodeId, context.getFlowVersionId(), "handleNodeError", MessageType.TEXT,
				"Error handling action: " + action);

		// The error is stored with status 1 in this attempt's entry before any action runs, so
		// retries keep the failed attempt's record.
		updateResult(currentEvent, 1, error.toJson());

		// Depending upon action corresponding actions are invoked
		switch (action) {
		case FlowJson.Node.Exceptions.Action.STOP:
			// Fails the reply with the node error JSON, then drops the request state; later events
			// for this request find no context.
			context.getReplyHandler().fail(error.toJson().encode());
			globalRequestContext.removeContext(requestId);
			paramUtils.removePipelineData(requestId);
			break;
		case FlowJson.Node.Exceptions.Action.CONTINUE:
			// The error JSON becomes the current result, so next-node selection sees it. The retry
			// count restarts at 0.
			invokeNext(requestId, nodeId, 0, error.toJson());
			break;
		case FlowJson.Node.Exceptions.Action.RETRY:
			// Properties come from the node's own exception entry for this error code, else from
			// the flow's exceptions.
			JsonObject properties = exceptionData.getJsonObject(FlowJson.Node.Exceptions.PROPERTIES);
			int maxRetries = properties.getInteger(FlowJson.Node.Exceptions.Properties.Retry.NUMBER_OF_RETRIES);
			// if retry count is less than the maximum retry time then invoke again
			if (retriedCount < maxRetries) {
				// With number_of_retries 3, failures at counts 0, 1 and 2 schedule counts 1, 2 and
				// 3. A failure at 3 stops, giving four calls in all.
				int retryCount = retriedCount + 1;
				vertx.setTimer(properties.getLong(FlowJson.Node.Exceptions.Properties.Retry.RETRY_INTERVAL),
						handler -> {
							LOGGER.debug(requestId, nodeId, context.getFlowVersionId(), "handleNodeError",
									MessageType.TEXT, "Retry attempt " + retryCount + " for node " + nodeId);
							// invokeNode stores the node input again and sends the incremented
							// count in the retry header.
							invokeNode(requestId, nodeId, retryCount);
						});
			} else {
				// if retry is maxed out, then stop the execution
				LOGGER.transaction(requestId, "Maximum retries exceeded for" + nodeId + ", hence stopping execution");
				// After the last retry the reply carries the transaction ID and a summary, not the
				// node's error JSON.
				JsonObject response = new JsonObject().put(TRANSACTION_ID, requestId).put(ERROR,
						"Maximum retries exceeded for " + nodeId);
				context.getReplyHandler().fail(response.encode());
				globalRequestContext.removeContext(requestId);
				paramUtils.removePipelineData(requestId);
			}
			break;
		case FlowJson.Node.Exceptions.Action.GO_TO:
			String gotoNode = String.valueOf(exceptionData.getJsonObject(FlowJson.Node.Exceptions.PROPERTIES)
					.getInteger(FlowJson.Node.Exceptions.Properties.Goto.GOTO_NODE));
			// The target node starts at retry count 0.
			invokeNode(requestId, gotoNode, 0);
			break;
		}

	}

	@Override
	public void handleNodeError(Message<Object> currentEvent, Throwable throwable, String errorMessage) {
		// The full stack trace becomes the error details.
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));

		handleNodeError(currentEvent, throwable.getClass().getSimpleName(), errorMessage, writer.toString());
	}

	@Override
	public void handleCustomFaultResponse(Message<Object> currentEvent, JsonObject faultResponse) {
		String requestId = ((JsonObject) currentEvent.body()).getString(Request.REQUEST_ID);
		Context context = globalRequestContext.getRequestContext(requestId);
		// The reply completes, not fails, with the given body, and the flow ends here.
		context.getReplyHandler().complete(faultResponse);
		globalRequestContext.removeContext(requestId);
		paramUtils.removePipelineData(requestId);

	}

	@Override
	public void invokeNode(String requestId, String nodeId, int retryCount) {
		Context context = globalRequestContext.getRequestContext(requestId);
		// store the input for the given node
		paramUtils.storeInputs(requestId, context.getFlowVersionId(), context.getFlowJson(), nodeId)
				.onSuccess(voidResult -> {
					// The event-bus address for the target node comes from the flow JSON.
					String nextEventId = FlowJsonUtils.getEventId(context.getFlowJson(), nodeId);
					DeliveryOptions deliveryOptions = RequesterUtils.getDeliveryOptions(requestId,
							context.getFlowVersionId(), context.getFlowIdentifier(), nodeId, retryCount, context.getFlowJson());
					JsonObject message = RequesterUtils.getRequestData(requestId, context.getFlowVersionId(), nodeId);
					LOGGER.debug(requestId, "Invoking next event :" + nextEventId);
					vertx.eventBus().send(nextEventId, message, deliveryOptions);
				}).onFailure(throwable -> {
					// If input storage fails, the reply fails with a 500 CouplerException and the
					// request state is cleared.
					LOGGER.error(requestId, "invokeNext", MessageType.TEXT, "error while storing input", throwable);
					context.getReplyHandler()
							.fail(new CouplerException(requestId, "Error while storing node input for " + nodeId));
					globalRequestContext.removeContext(requestId);
					paramUtils.removePipelineData(requestId);
				});
	}

	/**
	 * Updates the result of a node in the pipeline data.
	 *
	 * @param event               The Message event representing the result of a
	 *                            node execution.
	 * @param executionStatusCode An integer indicating whether the execution was
	 *                            successful (0) or resulted in an error (1).
	 * @param result              The JsonObject containing the result data.
	 */

	public void updateResult(Message<Object> event, int executionStatusCode, JsonObject result) {
		// Failures are only logged, so callers carry on and act on the result regardless.
		try {
			// Extract relevant information from the event
			JsonObject eventMessage = (JsonObject) event.body();
			String requestId = eventMessage.getString(Request.REQUEST_ID);
			String nodeId = event.headers().get(Request.Header.NODE_ID);
			int retryCount = Integer.parseInt(event.headers().get(Request.Header.RETRY_COUNT));

			JsonObject pipelineData = paramUtils.getPipelineData(requestId);
			// Missing pipeline data is logged, not thrown, e.g. after the request has already
			// ended.
			if (null != pipelineData) {
				JsonArray nodeResultArray = pipelineData.getJsonArray(nodeId);
				JsonObject nodeResult = nodeResultArray.getJsonObject(retryCount);

				// Codes other than 0 and 1 store no payload but still record the out time and
				// status.
				switch (executionStatusCode) {
				case 0:
					nodeResult.put(NodeResult.OUTPUT_PARAMETERS, result);
					break;
				case 1:
					nodeResult.put(NodeResult.ERROR, result);
					break;
				default:
					break;
				}

				nodeResult.put(NodeResult.OUT_TIME, LocalDateTime.now().toString());
				nodeResult.put(NodeResult.NODE_EXECUTION_STATUS_CODE, executionStatusCode);

				// Update the pipeline data
				LOGGER.trace(event, MessageType.TEXT, "received node-result and the retry count is " + retryCount);
				// The entry is written back through putPipelineData instead of relying on edits to
				// the fetched object.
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
	 * Invokes the next step in the pipeline based on the current node execution
	 * result. If a next node is present, it invokes the corresponding node with the
	 * given parameters. If no next node is present, it replies to the context with
	 * the final result.
	 *
	 * @param requestId        The unique identifier for the current request.
	 * @param currentNodeId    The ID of the current node.
	 * @param retryCount       The retry count used when invoking the next node.
	 * @param currentResult    The JSON object containing the result data from the
	 *                         current node.
	 */

	public void invokeNext(String requestId, String currentNodeId, int retryCount, JsonObject currentResult) {
		Context context = globalRequestContext.getRequestContext(requestId);
		Optional<String> optionalNext = FlowJsonUtils.getNext(requestId, currentNodeId, context.getFlowJson(),
				currentResult);
		if (optionalNext.isPresent()) {
			LOGGER.debug(requestId, "Next node is " + optionalNext.get());
			invokeNode(requestId, optionalNext.get(), retryCount);
		} else {
			// With no next node, the current result gains last_node_index and becomes the final
			// reply. For Continue, that result is the error JSON. The caller's object is modified.
			currentResult.put(NodeResult.LAST_NODE_INDEX, currentNodeId);

			LOGGER.debug(requestId, "invokeNext", MessageType.TEXT,
					"Next is not present for " + currentNodeId + ", replying to context");
			context.getReplyHandler().complete(currentResult);
			globalRequestContext.removeContext(requestId);
			paramUtils.removePipelineData(requestId);

		}
	}

}
