/*
 * Builds per-flow masking descriptors: for each node of a flow, each input or output parameter
 * that has logging enabled and masking type "function" is turned into an object holding the cached
 * function's signature and script plus its arguments resolved from their declared source.
 * preProcess fills a static map keyed by flow version id, and getMaskingData reads it, so
 * preProcess must have run for a version before its data can be fetched. processMaskingParam
 * resolves one argument by source and hands sub-parameters to processMaskingParamSubParams, which
 * substitutes values through getResolvedValue and writeToJson. getMappedType reads the declared
 * type of the referenced node parameter to decide how an extended path is kept. Along the way,
 * links between flows, functions and environment variables are recorded in CacheUtil.
 */
package com.telvitec.coupler.platform;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.models.Function;
import com.telvitec.coupler.platform.cache.CacheUtil;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.pointer.JsonPointer;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class MaskParamProcessor {

  private static final CouplerLogger LOGGER = CouplerLogger.getLogger(MaskParamProcessor.class);

  /**
   * Lazily created by getInstance on first use.
   */
  private static MaskParamProcessor maskParamProcessor;

  /**
   * Supplies masking functions and environment variables, and stores the flow-to-function and
   * flow-to-environment links recorded during preprocessing.
   */
  private final CacheUtil cacheUtil;

  private MaskParamProcessor() {
    cacheUtil = CacheUtil.getInstance();
  }

  /**
   * Returns the shared instance, constructing it (and so fetching CacheUtil) on the first call.
   */
  public static MaskParamProcessor getInstance() {
    if (maskParamProcessor == null) {
      maskParamProcessor = new MaskParamProcessor();
    }
    return maskParamProcessor;
  }

  /**
   * Maps flow version id to the object built by preProcess (node id to {"input", "output"});
   * preprocessing the same id again replaces the earlier entry.
   */
  private static final Map<String, JsonObject> preprocessedFlowData = new ConcurrentHashMap<>();

  /**
   * Runs the whole transformation inside the future's handler and completes it with the built
   * object; every node gets an entry, with empty "input" and "output" objects when none of its
   * parameters is masked.
   */
  public Future<JsonObject> preProcess(String flowVersionId, JsonObject flowJson) {
    return Future.future(
        promise -> {
          JsonObject processedFlowJson = new JsonObject();
          flowJson
              .getJsonObject("nodes")
              .forEach(
                  node -> {
                    JsonObject processedNode = new JsonObject();
                    JsonObject processedInput = new JsonObject();
                    JsonObject processedOutput = new JsonObject();
                    ((JsonObject) node.getValue())
                        .getJsonObject("input_parameters")
                        .stream()
                        .forEach(
                            (Entry<String, Object> parameter) -> {
                              // Pointer to this parameter's runtime value, e.g. node "n1" and
                              // parameter "email" give "/n1/$__result_index/input/email"; only
                              // Inline arguments use it.
                              StringBuffer pointer = new StringBuffer();
                              pointer
                                  .append("/")
                                  .append(node.getKey())
                                  .append("/")
                                  .append("$__result_index")
                                  .append("/")
                                  .append("input")
                                  .append("/")
                                  .append(parameter.getKey());
                              JsonObject paramObject = (JsonObject) parameter.getValue();
                              // Each input parameter must carry is_log_enabled, as the Boolean is
                              // unboxed here; parameters that are not logged get no masking entry.
                              boolean isLogged = paramObject.getBoolean("is_log_enabled");
                              if (isLogged) {
                                String maskType = paramObject.getString("masking_type");
                                // Only the "function" masking type yields an entry; any other or
                                // absent type leaves the parameter out of processedInput.
                                if (maskType != null) {
                                  switch (maskType) {
                                    case "function":
                                      JsonObject args =
                                          paramObject.getJsonObject("masking").getJsonObject("arguments");
                                      JsonObject processedArgs = new JsonObject();
                                      // function_id is required here, since it is unboxed to a
                                      // long.
                                      long id = paramObject.getJsonObject("masking").getLong("function_id");
                                      Function function = cacheUtil.getFunction(id);
                                      // If the function is not in the cache, "$__fn" is left out
                                      // but "$__args" is still built.
                                      if (function != null) {
                                        JsonObject functionJson =
                                            new JsonObject()
                                                .put("$__fn_signature", function.getSignature())
                                                .put("$__fn_script", function.getScript());
                                        processedArgs.put("$__fn", functionJson);

                                        // Records that this flow version uses the function, with
                                        // the id passed as a string.
                                        cacheUtil.associateFlowAndFunction(
                                            flowVersionId, String.valueOf(function.getId()));
                                      }
                                      JsonObject maskingParam = new JsonObject();
                                      // Arguments are ordered by their integer "index" so
                                      // maskingParam, filled by insertion, lists them in call
                                      // order; each argument must have an index for the
                                      // comparison.
                                      args.stream()
                                          .sorted(
                                              (o1, o2) -> {
                                                JsonObject firstObject = (JsonObject) o1.getValue();
                                                JsonObject secondObject = (JsonObject) o2.getValue();
                                                return firstObject
                                                    .getInteger("index")
                                                    .compareTo(secondObject.getInteger("index"));
                                              })
                                          .forEach(
                                              (arg) -> {
                                                maskingParam.put(
                                                    arg.getKey(),
                                                    processMaskingParam(
                                                        flowVersionId, flowJson, pointer.toString(), arg));
                                              });
                                      // The descriptor for one masked input is {"$__fn": {...},
                                      // "$__args": {name: resolved value}}.
                                      processedArgs.put("$__args", maskingParam);
                                      processedInput.put(parameter.getKey(), processedArgs);
                                      break;
                                    default:
                                      break;
                                  }
                                }
                              }
                            });
                    ((JsonObject) node.getValue())
                        .getJsonObject("output_parameters")
                        .stream()
                        .forEach(
                            (Entry<String, Object> parameter) -> {
                              // Same construction as for inputs, but the pointer segment is
                              // "output_parameters", e.g.
                              // "/n1/$__result_index/output_parameters/token".
                              StringBuffer pointer = new StringBuffer();
                              pointer
                                  .append("/")
                                  .append(node.getKey())
                                  .append("/")
                                  .append("$__result_index")
                                  .append("/")
                                  .append("output_parameters")
                                  .append("/")
                                  .append(parameter.getKey());
                              JsonObject param = (JsonObject) parameter.getValue();
                              // Output parameters must carry is_log_enabled as well, for the same
                              // unboxing reason.
                              boolean isLogged = param.getBoolean("is_log_enabled");
                              if (isLogged) {
                                String maskType = param.getString("masking_type");
                                if (maskType != null) {
                                  switch (maskType) {
                                    case "function":
                                      JsonObject args = param.getJsonObject("masking").getJsonObject("arguments");
                                      JsonObject processedArgs = new JsonObject();
                                      long id = param.getJsonObject("masking").getLong("function_id");
                                      Function function = cacheUtil.getFunction(id);
                                      if (function != null) {
                                        JsonObject functionJson =
                                            new JsonObject()
                                                .put("$__fn_signature", function.getSignature())
                                                .put("$__fn_script", function.getScript());
                                        processedArgs.put("$__fn", functionJson);
                                        cacheUtil.associateFlowAndFunction(
                                            flowVersionId, String.valueOf(function.getId()));
                                      }
                                      JsonObject maskingParam = new JsonObject();
                                      args.stream()
                                          .sorted(
                                              (o1, o2) -> {
                                                JsonObject firstObject = (JsonObject) o1.getValue();
                                                JsonObject secondObject = (JsonObject) o2.getValue();
                                                return firstObject
                                                    .getInteger("index")
                                                    .compareTo(secondObject.getInteger("index"));
                                              })
                                          .forEach(
                                              (arg) -> {
                                                maskingParam.put(
                                                    arg.getKey(),
                                                    processMaskingParam(
                                                        flowVersionId, flowJson, pointer.toString(), arg));
                                              });
                                      processedArgs.put("$__args", maskingParam);
                                      // Output descriptors go into processedOutput and end up
                                      // under the node's "output" key.
                                      processedOutput.put(parameter.getKey(), processedArgs);
                                      break;
                                    default:
                                      break;
                                  }
                                }
                              }
                            });
                    // Both keys are always present so consumers can read them without null checks.
                    processedNode.put("input", processedInput).put("output", processedOutput);
                    processedFlowJson.put(node.getKey(), processedNode);
                  });
          LOGGER.trace(
              "preProcess",
              "before updating preprocessedFlowData with processedFlowJson ");
          // Stored before the promise completes, so once the future succeeds getMaskingData
          // returns this object.
          preprocessedFlowData.put(flowVersionId, processedFlowJson);
          promise.complete(processedFlowJson);
        });
  }

  /**
   * Resolves one masking argument by its "source"; returns null when no source is set.
   */
  private Object processMaskingParam(
      String flowVersionId,
      JsonObject flowJson,
      String parameterPointer,
      Entry<String, Object> parameter) {
    JsonObject param = (JsonObject) parameter.getValue();
    String paramSource = param.getString("source");
    if (paramSource != null) {
      Object value = param.getValue("value");
      String extendedPath = param.getString("extended_path");
      switch (paramSource) {
        // A Pipeline value is a pointer into another node's result, e.g.
        // "/n2/$__result_index/output_parameters/body/value"; getMappedType is called first and
        // throws, after logging, if the value has no "/".
        case "Pipeline":
          String stringValue = (String) value;
          String mappedValueType =
              (String) getMappedType(stringValue, flowJson);

          // Drops the last segment, so the example becomes
          // "/n2/$__result_index/output_parameters/body".
          value = stringValue.substring(0, stringValue.lastIndexOf("/"));

          JsonObject modifiedParam = new JsonObject();
          // For JSON-typed targets or values mentioning "Endpoint URL", the extended path is
          // appended to the pointer (e.g. ".../body" plus "/a/b"); otherwise it is kept apart as
          // "$__xpath".
          if (mappedValueType != null
              && (mappedValueType.equals("JSON") || ((String) value).contains("Endpoint URL"))) {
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
          return modifiedParam;
        case "Inline":
          // Inline arguments resolve to the pointer of the parameter being masked, not to the
          // argument's own value.
          return new JsonObject().put("$__value", parameterPointer);
        case "Environment Variable":
          // The value is the variable name, so "API_KEY" becomes "/API_KEY" and is looked up in
          // the cached environment variables.
          JsonPointer envPointer = JsonPointer.from("/" + value);
          // Both directions of the flow-environment link are recorded.
          cacheUtil.addEnvToFlowAssociation(value.toString(), flowVersionId);
          cacheUtil.addFlowToEnvAssociation(flowVersionId, value.toString());
          return envPointer.queryJson(cacheUtil.getEnvVariables());
        case "Flow Variable":
          // No "/" is prefixed here, so the value must already start with one, e.g. "/retries"
          // queries "/retries/value" in the flow's "variables".
          JsonPointer pointer = JsonPointer.from(value + "/value");
          return pointer.queryJson(flowJson.getJsonObject("variables"));
        case "User Defined":
        default:
          // User Defined and unknown sources return the literal value, unless sub-parameters are
          // present and must be substituted into it.
          JsonObject subParams = (JsonObject) param.getValue("sub_params");
          if (subParams != null && !subParams.isEmpty()) {
            String type = param.getString("type");
            Map<String, Object> processedValue =
                processMaskingParamSubParams(flowVersionId, type, subParams, value, flowJson);
            // When no Pipeline sub-parameter was collected, the substituted value alone is
            // returned; otherwise the unresolved Pipeline sub-parameters go along as
            // "$__subParams".
            if (((JsonObject) processedValue.get("sub_params")).isEmpty()) {
              return processedValue.get("value");
            } else {
              return new JsonObject()
                  .put("$__value", processedValue.get("value"))
                  .put("$__subParams", processedValue.get("sub_params"));
            }
          } else {
            return value;
          }
      }
    }
    return null;
  }

  /**
   * Returns a map with "value" (the parameter value after substitutions) and "sub_params"
   * (Pipeline sub-parameters left for later resolution); each Environment or Flow Variable
   * sub-parameter rewrites "value" in turn, so later ones apply to the result of earlier ones.
   */
  private Map<String, Object> processMaskingParamSubParams(
      String flowVersionId,
      String valueType,
      JsonObject subParams,
      Object paramValue,
      JsonObject flowJson) {
    Map<String, Object> processedData = new HashMap<>();
    processedData.put("value", paramValue);
    JsonObject processedSubParams = new JsonObject();
    subParams.forEach(
        subParam -> {
          JsonObject subParamJson = (JsonObject) subParam.getValue();
          String source = subParamJson.getString("source");
          Object value = subParamJson.getValue("value");
          // Every sub-parameter must have a source, since switching on a null string throws.
          switch (source) {
            case "Pipeline":
              // Same type lookup as for a Pipeline argument, on the sub-parameter's pointer.
              String type = (String) getMappedType(value.toString(), flowJson);
              LOGGER.debug(
                  "processSubParams", "Sub Param :" + subParam.getKey() + " Type :" + type);
              JsonObject modifiedSubParam = new JsonObject();
              // Last segment dropped as in processMaskingParam, e.g. ".../body/value" becomes
              // ".../body".
              String modifiedValue = value.toString().substring(0, value.toString().lastIndexOf("/"));
              if (type != null
                  && (type.equals("JSON") || value.toString().contains("Endpoint URL"))) {
                if (subParamJson.getString("extended_path") != null) {
                  modifiedValue += subParamJson.getString("extended_path");
                }
              } else {
                // For other types the extended path is kept as "xpath" and the pointer left as is.
                if (subParamJson.getString("extended_path") != null) {
                  modifiedSubParam.put("xpath", subParamJson.getString("extended_path"));
                }
              }
              modifiedSubParam.put("value", modifiedValue);
              // replacement_path is copied only when an extended path is present.
              if (subParamJson.getString("extended_path") != null) {
                modifiedSubParam.put("replacement_path", subParamJson.getString("replacement_path"));
              }
              processedSubParams.put(subParam.getKey(), modifiedSubParam);
              break;
            case "Environment Variable":
              JsonPointer envPointer = JsonPointer.from("/" + value);
              // Looked up as in processMaskingParam, but here the variable's value is substituted
              // into the parameter value rather than returned.
              Object envVar = envPointer.queryJson(cacheUtil.getEnvVariables());
              String replacementPath = subParamJson.getString("replacement_path");
              Object resolvedSubParam =
                  getResolvedValue(processedData, valueType, subParam, envVar, replacementPath);
              processedData.put("value", resolvedSubParam);
              // The flow-environment links are recorded in both directions, as for top-level
              // arguments.
              cacheUtil.addEnvToFlowAssociation(value.toString(), flowVersionId);
              cacheUtil.addFlowToEnvAssociation(flowVersionId, value.toString());
              break;
            case "Flow Variable":
              JsonPointer pointer = JsonPointer.from(value + "/value");
              // The flow variable's value is substituted the same way as an environment variable.
              Object variableValue = pointer.queryJson(flowJson.getJsonObject("variables"));
              String path = subParamJson.getString("replacement_path");
              Object resolvedValue =
                  getResolvedValue(processedData, valueType, subParam, variableValue, path);
              processedData.put("value", resolvedValue);
              break;
            // User Defined and unknown sources change nothing and are not added to sub_params.
            case "User Defined":
            default:
              break;
          }
        });
    LOGGER.trace("processSubParams", "before updating processedData with processedSubParams");
    processedData.put("sub_params", processedSubParams);
    return processedData;
  }

  /**
   * With a replacement path and type "JSON" or "Array", the sub-parameter value is written into
   * the current value at that JSON pointer; otherwise every occurrence of the sub-parameter's key
   * in the string value is replaced, e.g. value "Bearer TOKEN", key "TOKEN", resolved "abc" gives
   * "Bearer abc".
   */
  private Object getResolvedValue(
      Map<String, Object> processedData,
      String valueType,
      Entry<String, Object> subParam,
      Object subParamValue,
      String path) {
    Object resolvedValue;
    if (path != null) {
      // valueType must be non-null whenever a path is given, as it is switched on.
      switch (valueType) {
        case "JSON":
        case "Array":
          resolvedValue = writeToJson(path, processedData.get("value"), subParamValue);
          break;
        default:
          // In this branch both the current value and the resolved value must be strings.
          resolvedValue =
              ((String) processedData.get("value"))
                  .replace(subParam.getKey(), (String) subParamValue);
          break;
      }
    } else {
      // Without a path the resolved value is converted with toString, so non-string values can be
      // substituted.
      resolvedValue =
          ((String) processedData.get("value")).replace(subParam.getKey(), subParamValue.toString());
    }
    return resolvedValue;
  }

  /**
   * Maps a result pointer to its parameter's declared type:
   * "/n2/$__result_index/output_parameters/body/value" becomes "/n2/output_parameters/body/type",
   * queried against the flow's "nodes".
   */
  private Object getMappedType(String mapping, JsonObject flowJson) {
    try {
      JsonObject nodeJson = flowJson.getJsonObject("nodes");
      String mappingPointer =
          mapping
              .substring(0, mapping.lastIndexOf("/"))
              .replaceAll("\\$__result_index/", "")
              + "/type";
      LOGGER.debug("getMappedType", "Mapping :" + mapping + " Mapping Pointer :" + mappingPointer);
      JsonPointer pointer = JsonPointer.from(mappingPointer);
      return pointer.queryJson(nodeJson);
    } catch (Exception e) {
      String errorMessage = "error while retrieving mapped value's type for mapping" + mapping;
      LOGGER.error("getMappedType", errorMessage, e);
      // The exception is logged with the mapping and rethrown, so it leaves the preProcess
      // handler.
      throw e;
    }
  }

  /**
   * Each argument is checked for null before the pointer is parsed; the result of
   * JsonPointer.writeJson is returned as is.
   */
  private Object writeToJson(String jsonPointer, Object jsonToWriteTo, Object valueToWrite) {
    Objects.requireNonNull(jsonPointer);
    Objects.requireNonNull(jsonToWriteTo);
    Objects.requireNonNull(valueToWrite);
    JsonPointer pointer = JsonPointer.from(jsonPointer);
    return pointer.writeJson(jsonToWriteTo, valueToWrite);
  }

  /**
   * Returns null when preProcess has not stored data for this flow version id.
   */
  public JsonObject getMaskingData(String flowVersionId) {
    LOGGER.trace("getMaskingData", "data for " + flowVersionId + " isPresent:" + preprocessedFlowData.containsKey(flowVersionId));
    return preprocessedFlowData.get(flowVersionId);
  }
}
