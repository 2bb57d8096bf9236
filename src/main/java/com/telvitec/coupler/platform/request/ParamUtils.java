/*
 * Resolves one node's input parameters for a request and appends them to that request's pipeline
 * data, held in the Vert.x local shared map "PIPELINE_DATA" under the request id. storeInputs
 * reads the pipeline, takes the flow version's preprocessed parameter descriptors from
 * FlowDataManager, resolves them with resolve, and records the result with
 * updateInputToPipelineData. Resolution reads earlier node results through pointer paths
 * containing "/$__result_index", can pull a value out of XML by xpath, and either substitutes
 * placeholders in strings or writes values into a JSON template. putPipelineData must have run for
 * the request id before storeInputs, or the returned future fails.
 */
package com.telvitec.coupler.platform.request;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.logging.MessageType;
import com.telvitec.coupler.platform.FlowDataManager;
import com.telvitec.coupler.platform.exception.CouplerException;
import com.telvitec.coupler.platform.spi.ParamResolver;
import com.telvitec.coupler.platform.utils.Selector;
import com.telvitec.coupler.platform.utils.SelectorList;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.pointer.JsonPointer;

import java.net.HttpURLConnection;
import java.time.LocalDateTime;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;

public class ParamUtils implements ParamResolver {
    private static final CouplerLogger LOGGER = CouplerLogger.getLogger(ParamUtils.class);
    private static final FlowDataManager FLOW_DATA_MANAGER = FlowDataManager.getInstance();
    /**
     * Holds the single instance; the Vertx given on the first getInstance call is kept and later
     * arguments are ignored.
     */
    private static ParamUtils paramUtils = null;
    private final Vertx vertx;

    private ParamUtils(Vertx vertx) {
        this.vertx = vertx;
    }

    public static ParamUtils getInstance(Vertx vertx){
        if(paramUtils == null){
            paramUtils = new ParamUtils(vertx);
        }
        return paramUtils;
    }

    public Future<Void> storeInputs(String requestId, String flowVersionId, JsonObject flowJson, String nodeId) {
        // If no pipeline data exists for the request, the future fails with a CouplerException
        // carrying HTTP 500; any exception thrown while resolving or storing also fails it.
        return Future.future(promise -> {
            try {
                LOGGER.debug(requestId,"storeNextInput", MessageType.TEXT,"invoked for " + nodeId);
                JsonObject pipeline = getPipelineData(requestId);
                if(pipeline != null) {
                    // The flow data is keyed by node id inside, and resolveProcessedData picks the
                    // entry for nodeId.
                    JsonObject preProcessedData = FLOW_DATA_MANAGER.getFlowData(flowVersionId);
                    JsonObject resolvedParams = resolve(requestId, flowVersionId, nodeId, preProcessedData, flowJson, pipeline);
                    updateInputToPipelineData(requestId, flowVersionId, nodeId, resolvedParams);
                    LOGGER.debug(requestId,"storeNextInput", MessageType.TEXT,"success for " + nodeId);
                    promise.complete();
                }else {
                    LOGGER.debug(requestId,"storeNextInput", MessageType.TEXT,"failed for " + nodeId);
                    promise.fail(new CouplerException(HttpURLConnection.HTTP_INTERNAL_ERROR,"Pipeline data not present for the request id",requestId));
                }
            } catch (Exception e) {
                promise.fail(e);
                LOGGER.error(requestId, nodeId, flowVersionId, "storeNextInput", MessageType.JSON,"error in storing input", e);
            }

        });
    }

    public JsonObject getPipelineData(String requestId){
        return (JsonObject) vertx.sharedData().getLocalMap("PIPELINE_DATA").get(requestId);
    }

    public void putPipelineData(String requestId, JsonObject pipelineData) {
        vertx.sharedData().getLocalMap("PIPELINE_DATA").put(requestId,pipelineData);
    }

    public void removePipelineData(String requestId){
        vertx.sharedData().getLocalMap("PIPELINE_DATA").remove(requestId);
    }

    public void updateInputToPipelineData(String requestId, String flowVersionId, String nodeId, JsonObject input) {
        LOGGER.debug(requestId,"updateInputToPipelineData", MessageType.TEXT,"invoked for "+nodeId);
        JsonObject pipelineData = getPipelineData(requestId);
        LOGGER.trace(requestId,nodeId,flowVersionId,"updateInputToPipelineData",MessageType.TEXT,"received pipeline data before node result");
        // Each visit records the resolved input and the local time it was stored, as an ISO-8601
        // string.
        JsonObject nodeResult = new JsonObject()
                .put("input", input)
                .put("in-time", LocalDateTime.now().toString());
        LOGGER.trace(requestId,nodeId,flowVersionId,"updateRequestCxtInput",MessageType.TEXT,"node result before updating input to request-context");
        // A node reached more than once gets one array element per visit, so after two visits to
        // node "n1" the array is [r0, r1] and "$__result_index" resolves to r1.
        if(pipelineData.containsKey(nodeId)){
            pipelineData.put(nodeId,pipelineData.getJsonArray(nodeId).add(nodeResult));
        }else{
            pipelineData.put(nodeId, new JsonArray().add(nodeResult));
        }
        LOGGER.trace(requestId,nodeId,flowVersionId,"updateRequestCxtInput",MessageType.TEXT,"pipeline data after node result");
        // Writes the changed object back so the shared map holds the updated entry.
        putPipelineData(requestId, pipelineData);
    }

    @Override
    public JsonObject resolve(String requestId, String flowVersionId, String nextNode, JsonObject processedData,   JsonObject flowJson, JsonObject pipelineData ) {
        return resolveProcessedData(requestId, flowVersionId, nextNode, processedData, flowJson, pipelineData);
    }

    /*
        resolves the parameters of the given node against the pipeline data
     */

    private JsonObject resolveProcessedData(String requestId, String flowVersionId, String nextNode, JsonObject processedData, JsonObject flowJson, JsonObject pipelineData ) {
        // Parameters are handled by shape: non-object values and objects without "$__value" are
        // copied unchanged; with a non-empty "$__subParams" each sub-param is substituted in turn;
        // otherwise "$__value" is resolved as a pointer, optionally followed by "$__xpath". Any
        // exception, including a missing node entry, is logged and whatever was resolved up to
        // that point is returned, so an error drops the remaining parameters instead of failing
        // the call.
        JsonObject resolvedParameter = new JsonObject();
        try {
            JsonObject parameters = processedData.getJsonObject(nextNode);
            parameters.stream()
                    .forEach(parameter -> {

                        if (!(parameter.getValue() instanceof JsonObject)) {
                            resolvedParameter.put(parameter.getKey(), parameter.getValue());
                        } else {

                            if (((JsonObject) parameter.getValue()).containsKey("$__value")) {
                                Object value = ((JsonObject) parameter.getValue()).getValue("$__value");

                                // if $__subParams exist then we have to substitute it with all values of $__subParams
                                if (((JsonObject) parameter.getValue()).containsKey("$__subParams") && !((JsonObject) parameter.getValue())
                                        .getJsonObject("$__subParams").isEmpty()) {
                                    JsonObject subParams = ((JsonObject) parameter.getValue()).getJsonObject("$__subParams");
                                    subParams
                                            .stream()
                                            .forEach(subParam -> {
                                                JsonObject subParamValue = (JsonObject) subParam.getValue();
                                                // extended_path locates the source value in the
                                                // pipeline, while xpath and replacement_path are
                                                // optional and change how that value is used.
                                                String srcPath = subParamValue.getString("extended_path");
                                                String xpath = subParamValue.getString("xpath");
                                                String replacementPath = subParamValue.getString("replacement_path");
                                                Object valueToReplace = getPointerValue(srcPath, pipelineData);

                                                if (xpath != null) {
                                                    valueToReplace = readXml(xpath, (String) valueToReplace);
                                                }
                                                if (replacementPath != null) {
                                                    // The same "$__value" object is passed for every
                                                    // sub-param, and the pointer write puts the
                                                    // looked-up value at replacement_path inside it.
                                                    resolvedParameter.put(parameter.getKey(), writeToJson(replacementPath, value, valueToReplace));
                                                } else {
                                                    String processedValue;
                                                    // The first sub-param starts from the raw "$__value"
                                                    // string and later ones from the already substituted
                                                    // result, so for "id=$a&n=$b" with "$a" to 7 and
                                                    // "$b" to "x" the result is "id=7&n=x".
                                                    if (resolvedParameter.getString(parameter.getKey()) != null) {
                                                        processedValue = resolvedParameter.getString(parameter.getKey());
                                                    } else {
                                                        processedValue = (String) value;
                                                    }

                                                    // replace substitutes every literal occurrence of
                                                    // the sub-param key, and a null lookup result
                                                    // becomes the text "null".
                                                    resolvedParameter.put(parameter.getKey(), processedValue.replace(subParam.getKey(), String.valueOf(valueToReplace)));
                                                }
                                            });
                                } else {

                                    Object actualValue;
                                    // Only strings go through the pointer lookup; numbers,
                                    // booleans and other values are used as they are.
                                    if (value instanceof String) {
                                        actualValue = getPointerValue((String) value, pipelineData);
                                    } else {
                                        actualValue = value;
                                    }
                                    if (((JsonObject) parameter.getValue()).containsKey("$__xpath")) {
                                        String xpath = ((JsonObject) parameter.getValue()).getString("$__xpath");
                                        // The xpath step needs the resolved value to be an XML
                                        // string, so the cast fails for any other type.
                                        actualValue = readXml(xpath, (String) actualValue);
                                    }
                                    resolvedParameter.put(parameter.getKey(), actualValue);
                                }
                            } else {
                                resolvedParameter.put(parameter.getKey(), parameter.getValue());
                            }

                        }
                    });
        } catch (Exception e) {
            LOGGER.error(requestId,"resolveProcessedData",e);
        }
        return resolvedParameter;
    }

    private Object getPointerValue(String value, JsonObject pipelineData) {
        // get the input based on result_index
        if (value.contains("/$__result_index")) {
            String mappedNodeId = value.substring(1, value.indexOf("/$__"));
            int resultIndex = pipelineData.getJsonArray(mappedNodeId).size() - 1;
            JsonPointer mappingPointer = JsonPointer.from(value.replace("/" + mappedNodeId + "/$__result_index", ""));
            return mappingPointer.queryJson(pipelineData.getJsonArray(mappedNodeId).getJsonObject(resultIndex));
        } else {
            return value;
        }
    }

    private Object writeToJson(String jsonPointer, Object jsonToWriteTo, Object valueToWrite) {

        // A null pointer or target throws NullPointerException, which resolveProcessedData catches
        // and logs.
        Objects.requireNonNull(jsonPointer, "mapping cannot be null");
        Objects.requireNonNull(jsonToWriteTo);
        JsonPointer pointer = JsonPointer.from(jsonPointer);
        return pointer.writeJson(jsonToWriteTo, valueToWrite);
    }

    /**
     * A null or empty xpath returns the XML unchanged. Only the first match is used, no match gives
     * null, and numeric text such as "42" is returned as a Number instead of a String.
     */
    private Object readXml(String xpath, String xml) {
        LOGGER.debug("readXml","invoked");
        if (xpath == null || xpath.isEmpty()) {
            return xml;
        }
        Selector selector = new Selector(xml);
        SelectorList selected = selector.xpath(xpath);
        String[] matches = selected.extract();
        String value = matches.length > 0 ? matches[0] : null;
        // isCreatable is false for null, so a missing match returns null; createNumber picks the
        // numeric type that fits the text, such as Integer or Double.
        if (NumberUtils.isCreatable(value))
            return NumberUtils.createNumber(value);
        else
            return value;
    }
}
