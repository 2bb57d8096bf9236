/*
 * Resolves each node's input parameters in a flow definition and caches the result by flow version
 * id. preProcess walks every node's input_parameters and resolves each by its source: user-defined
 * values (with sub_params via processSubParams), pipeline mappings rewritten into pointer markers,
 * flow variables read from the flow's variables, and environment variables read from CacheUtil
 * while recording env-flow associations both ways. After all nodes are done it waits on
 * MaskParamProcessor.preProcess, and only on its success stores the result in the shared map that
 * getFlowData reads.
 */
package com.telvitec.coupler.platform;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.platform.cache.CacheUtil;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.pointer.JsonPointer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class FlowDataManager {
    private static final CouplerLogger LOGGER = CouplerLogger.getLogger(FlowDataManager.class);
        /**
         * Created on the first getInstance call and returned on every later call.
         */
        private static FlowDataManager flowDataManagerInstance;
    private final CacheUtil cacheUtil = CacheUtil.getInstance();
    /**
     * Static and keyed by flow version id; each successful preProcess for the same id replaces the
     * earlier entry.
     */
    private static final Map<String, JsonObject> preprocessedFlowData = new ConcurrentHashMap<>();
    private final MaskParamProcessor maskParamProcessor = MaskParamProcessor.getInstance();

    private FlowDataManager() {
    }

    public static FlowDataManager getInstance() {
        if (flowDataManagerInstance == null) {
            flowDataManagerInstance = new FlowDataManager();
        }
        return flowDataManagerInstance;
    }

    /**
     * Resolves the input parameters of every node in the flow and pre-processes its mask params.
     */
    public Future<JsonObject> preProcess(String flowVersionId, JsonObject flowJson) {
        // The node loop runs synchronously inside this handler; only the mask processing step is
        // asynchronous.
        return Future.future(promise -> {
            JsonObject processedFlowJson = new JsonObject();
            // Each entry is a node id mapped to its node JSON; the output uses the same node id as
            // its key.
            flowJson.getJsonObject("nodes").forEach(node -> {
                JsonObject processedInput = new JsonObject();
                ((JsonObject) node.getValue()).getJsonObject("input_parameters").forEach(inputParameter -> {
                    JsonObject param = (JsonObject) inputParameter.getValue();

                    String paramSource = param.getString("source");
                    // A parameter with no source is still written, as an explicit JSON null under
                    // its key.
                    if (paramSource != null) {
                        Object value = param.getValue("value");
                        String extendedPath=param.getString("extended_path");
                            switch (paramSource) {
                                case "User Defined":
                                    JsonObject subParams = (JsonObject) param.getValue("sub_params");
                                    if (subParams != null && !subParams.isEmpty()) {
                                        // The returned map holds "value", with environment and
                                        // flow variable sub-params already substituted, and
                                        // "sub_params", holding only the pipeline sub-params still
                                        // to resolve.
                                        Map<String, Object> processedValue = processSubParams(flowVersionId, subParams, value, flowJson);

                                        // With no pipeline sub-params left, the substituted value
                                        // is stored directly; otherwise it is wrapped with
                                        // $__value and $__subParams for later resolution.
                                        if (((JsonObject) processedValue.get("sub_params")).isEmpty()) {
                                            processedInput.put(inputParameter.getKey(), processedValue.get("value"));
                                        } else {
                                            JsonObject modifiedParam = new JsonObject().put("$__value", processedValue.get("value"))
                                                    .put("$__subParams", processedValue.get("sub_params"));
                                            processedInput.put(inputParameter.getKey(), modifiedParam);
                                        }
                                    } else {
                                        processedInput.put(inputParameter.getKey(), value);
                                    }
                                    break;
                                case "Pipeline":
                                    // The mapping is a pointer string whose last segment is
                                    // dropped: "/a/b/c" becomes "/a/b", while the type is looked
                                    // up at "/a/b/type" in nodes.
                                    String stringValue = (String) value;
                                    String mappedValueType = (String) getMappedType(stringValue, flowJson);
                                    value = stringValue.substring(0, stringValue.lastIndexOf("/"));
                                    JsonObject modifiedParam = new JsonObject();
                                    // For JSON, Array or "Endpoint URL" mappings the extended path
                                    // is appended into one pointer ("/a/b" plus "/k" gives
                                    // "/a/b/k"); otherwise it is kept separately as $__xpath.
                                    if (mappedValueType != null && (mappedValueType.equals("JSON") || mappedValueType.equals("Array") || ((String) value).contains("Endpoint URL"))) {
                                        if (extendedPath != null && !extendedPath.isEmpty()) {
                                            modifiedParam.put("$__value", value + extendedPath);
                                        } else {
                                            modifiedParam.put("$__value", value);
                                        }
                                    } else {
                                        modifiedParam.put("$__value", value);
                                        if (extendedPath != null && !extendedPath.isEmpty()) {
                                            modifiedParam.put("$__xpath", extendedPath);
                                        }
                                    }
                                    processedInput.put(inputParameter.getKey(), modifiedParam);
                                    break;
                                case "Flow Variable":
                                    // The value must itself be a pointer starting with a slash,
                                    // since "/value" is appended to it: "/v1" reads "/v1/value"
                                    // from the flow's variables.
                                    JsonPointer pointer = JsonPointer.from(value + "/value");
                                    processedInput.put(inputParameter.getKey(), pointer.queryJson(flowJson.getJsonObject("variables")));
                                    break;
                                case "Environment Variable":
                                    // Here the value is a bare name and a slash is prepended, so
                                    // "HOST" reads "/HOST" from the cached environment variables.
                                    JsonPointer envPointer = JsonPointer.from("/" + value);
                                    processedInput.put(inputParameter.getKey(), envPointer.queryJson(cacheUtil.getEnvVariables()));
                                    //store env to flow association
                                    cacheUtil.addEnvToFlowAssociation(value.toString(), flowVersionId);
                                    //store flow to env association
                                    cacheUtil.addFlowToEnvAssociation(flowVersionId, value.toString());
                                    break;

                            }
                    }else{
                        processedInput.putNull(inputParameter.getKey());
                    }
                });

                processedFlowJson.put(node.getKey(), processedInput);
                LOGGER.trace("preProcess", "updated processed flow-json");
            });
            // Mask params are processed from the original flowJson, and their result is not used
            // here; the cache is written only on success, so a failure leaves any earlier entry
            // for this id in place.
            maskParamProcessor.preProcess(flowVersionId, flowJson)
                    .onSuccess(maskData -> {
                        LOGGER.debug("preProcess", "pre-processing mask params success for :" + flowVersionId);
                        LOGGER.trace("preProcess", "received processedFlowJson and updating preprocessedFlowData");
                        preprocessedFlowData.put(flowVersionId, processedFlowJson);
                        promise.complete(processedFlowJson);
                    }).onFailure(throwable -> {
                        promise.fail(throwable);
                        LOGGER.error("preProcess", (Object) ("error in pre-processing mask params for" + flowVersionId), throwable);
                    });
        });

    }

    /**
     * Starts from the parameter's own value and applies sub-params in iteration order, so each
     * environment or flow variable substitution works on the result of the previous one. Pipeline
     * sub-params are not resolved here but collected into processedSubParams.
     */
    private Map<String, Object> processSubParams(String flowVersionId, JsonObject subParams, Object paramValue, JsonObject flowJson) {
        Map<String, Object> processedData = new HashMap<>();
        processedData.put("value", paramValue);
        JsonObject processedSubParams = new JsonObject();
        subParams.forEach(subParam -> {
            JsonObject subParamJson = (JsonObject) subParam.getValue();
            String source = subParamJson.getString("source");
            Object value = subParamJson.getValue("value");
            // Switching on a null String throws NullPointerException, so every sub-param needs a
            // source; unknown sources are skipped.
            switch (source) {
                case "Pipeline":
                    String type = (String) getMappedType(value.toString(), flowJson);
                    LOGGER.debug("processSubParams", "Sub Param :" + subParam.getKey() + " Type :" + type);
                    JsonObject modifiedSubParam = new JsonObject();
                    String modifiedValue = value.toString().substring(0, value.toString().lastIndexOf("/"));
                    // Worked case for "/a/b/c" with extended path "/k": JSON or Array gives
                    // extended_path "/a/b/k"; any other type gives extended_path "/a/b" and xpath
                    // "/k".
                    if (type != null && (type.equals("JSON") || type.equals("Array") || value.toString().contains("Endpoint URL"))) {
                        if (subParamJson.getString("extended_path") != null) {
                            modifiedValue = modifiedValue + subParamJson.getString("extended_path");
                        }
                    } else {
                        if (subParamJson.getString("extended_path") != null) {
                            modifiedSubParam.put("xpath", subParamJson.getString("extended_path"));
                        }
                    }
                    // Under this key, extended_path now holds the rewritten base pointer, not the
                    // original extended path.
                    modifiedSubParam.put("extended_path", modifiedValue);
                    if (subParamJson.getString("replacement_path") != null) {
                        modifiedSubParam.put("replacement_path", subParamJson.getString("replacement_path"));
                    }
                    processedSubParams.put(subParam.getKey(), modifiedSubParam);
                    break;
                case "Environment Variable":
                    JsonPointer envPointer = JsonPointer.from("/" + value);
                    Object envValue = envPointer.queryJson(cacheUtil.getEnvVariables());
                    String envSubPath = subParamJson.getString("replacement_path");
                    // The resolved result replaces "value", so later sub-params see the
                    // substituted form.
                    Object resolvedSubParam = getResolvedValue(processedData, subParam, envValue, envSubPath);
                    processedData.put("value", resolvedSubParam);
                    //store env to flow association
                    cacheUtil.addEnvToFlowAssociation(value.toString(), flowVersionId);
                    //store flow to env association
                    cacheUtil.addFlowToEnvAssociation(flowVersionId, value.toString());
                    break;
                case "Flow Variable":
                    JsonPointer pointer = JsonPointer.from(value + "/value");
                    Object variableValue = pointer.queryJson(flowJson.getJsonObject("variables"));
                    String path = subParamJson.getString("replacement_path");
                    // A missing variable makes variableValue null, which writeToJson rejects and
                    // the string branch fails on when calling toString.
                    Object resolvedValue = getResolvedValue(processedData, subParam, variableValue, path);
                    processedData.put("value", resolvedValue);
                    break;
            }
        });
        LOGGER.trace("processSubParams", "before updating processed data with processed sub-params");
        processedData.put("sub_params", processedSubParams);
        return processedData;
    }

    /**
     * With a replacement path, the sub-param value is written into the current value at that
     * pointer, so the value must be JSON. Without one, the value must be a String and every
     * occurrence of the sub-param's key is textually replaced: "host-{h}" with key "{h}" and value
     * "x" gives "host-x".
     */
    private Object getResolvedValue(Map<String, Object> processedData, Map.Entry<String, Object> subParam, Object subParamValue, String path) {
        Object resolvedValue;
        if (path != null) {
            resolvedValue = writeToJson(path, processedData.get("value"), subParamValue);
        } else {
            resolvedValue = ((String) processedData.get("value")).replace(subParam.getKey(), subParamValue.toString());
        }
        return resolvedValue;
    }

    /**
     * Retrieves the corresponding mapped value's type from flowJson for given mapping
     */
    private Object getMappedType(String mapping, JsonObject flowJson) {
        try {
            JsonObject nodeJson = flowJson.getJsonObject("nodes");
            // Example: "/n1/$__result_index/body/x" is cut to "/n1/$__result_index/body", loses
            // "$__result_index/", and becomes "/n1/body/type".
            String mappingPointer = mapping.substring(0, mapping.lastIndexOf("/")).replaceAll("\\$__result_index/", "") + "/type";
            LOGGER.debug("getMappedType", "Mapping :" + mapping + " Mapping Pointer :" + mappingPointer);
            JsonPointer pointer = JsonPointer.from(mappingPointer);
            return pointer.queryJson(nodeJson);
        } catch (Exception e) {
            String errorMessage = "error while retrieving mapped value's type for mapping" + mapping;
            LOGGER.error("getMappedType", (Object) errorMessage, e);
            throw e;
        }
    }

    private Object writeToJson(String jsonPointer, Object jsonToWriteTo, Object valueToWrite) {

        // Each argument is checked, so a null pointer, target or value throws NullPointerException
        // before any write.
        Objects.requireNonNull(jsonPointer);

        Objects.requireNonNull(jsonToWriteTo);

        Objects.requireNonNull(valueToWrite);

        JsonPointer pointer = JsonPointer.from(jsonPointer);

        // Returns whatever JsonPointer.writeJson returns for this root, which becomes the new
        // "value".
        return pointer.writeJson(jsonToWriteTo, valueToWrite);
    }

    /**
     * Retrieves preprocessed flow data for given flow
     */
    public JsonObject getFlowData(String flowVersionId) {
        // Returns null for a flow id that has never completed preProcess successfully.
        LOGGER.trace("getFlowData", "data for " + flowVersionId + " isPresent:" + preprocessedFlowData.containsKey(flowVersionId));
        return preprocessedFlowData.get(flowVersionId);
    }

}
