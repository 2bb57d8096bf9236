/*
 * Writes per-node log records during flow execution: nodeInLog emits a node-entry record and then
 * the node's input parameters, and nodeOutLog emits the output parameters and then a node-exit
 * record. Both read the node definition from the flow JSON by JSON pointer and collect each
 * parameter whose is_log_enabled flag is true. A parameter's raw value is logged unless its
 * masking_type is "function", in which case a stored Groovy function runs over bound arguments.
 * The collected object goes to CouplerLogger at the node's configured level, with the event
 * address in the method-name slot.
 */
package com.telvitec.coupler.logging;

import com.telvitec.coupler.platform.MaskParamProcessor;
import com.telvitec.coupler.platform.request.Context;
import com.telvitec.coupler.platform.request.GlobalRequestContext;
import com.telvitec.coupler.platform.utils.ResolveSubparams;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.pointer.JsonPointer;

import java.util.Map;

public class FlowLogger {

    /**
     * Obtained once per class load through the shared factory and used by both logging methods.
     */
    private static final CouplerLogger LOGGER = CouplerLogger.getLogger(FlowLogger.class);
      /**
       * The parsed script is bound under this name so that evaluating "methodCallBindingVariable."
       * plus the stored signature calls the function the script defines. For a signature such as
       * mask(card), the text evaluated is methodCallBindingVariable.mask(card), and card is
       * resolved from the same binding the argument loop fills.
       */
      private static final String METHOD_CALL_BINDING_VARIABLE = "methodCallBindingVariable";
      /**
       * Supplies the preprocessed masking data, per flow version, that holds each parameter's
       * function script, signature and argument values.
       */
      private static final MaskParamProcessor maskParamProcessor = MaskParamProcessor.getInstance();
  
    /**
     * Prepended to every stored script so that masking functions can use these classes without
     * declaring their own imports.
     */
    private static final String DEFAULT_IMPORT_STATEMENTS_FOR_THE_SCRIPT = """
        import com.telvitec.coupler.execution.utils.HelperMethods;
        import io.vertx.core.json.JsonArray;
        import io.vertx.core.json.JsonObject;
        import org.json.XML;
        """;
  
      /**
       * The request Context must already be registered under the message's request_id.
       * nodeResultArray must not be empty, because its last element supplies the node input that
       * is logged.
       */
      public static void nodeInLog(
              Message<Object> event,
              JsonObject message,
              JsonObject pipeline,
              String nodeId,
              JsonArray nodeResultArray) {
          Context context = GlobalRequestContext.getInstance().getRequestContext(message.getString("request_id"));
          JsonObject flowJson = context.getFlowJson();
          JsonObject preProcessedData = maskParamProcessor.getMaskingData(context.getFlowVersionId());
          // nodeId is inserted into the pointer unescaped, so an id containing '/' or '~'
          // addresses a different path.
          JsonObject node = (JsonObject) getValueFromJson("/nodes/" + nodeId, flowJson);
          String nodeLabel = (String) getValueFromJson("/metadata/nodelabel", node);
  
          // Whenever a level is set, the enable flag must be present too, since casting a missing
          // flag to Boolean and unboxing it throws.
          if (getValueFromJson("/options/logs/entry_exit/level", node) != null
                  && (Boolean) getValueFromJson("/options/logs/entry_exit/is_entry_exit_log_enable", node) ) {
              // Matching is case-sensitive, and a level other than these four strings logs no
              // entry record.
              switch ((String) getValueFromJson("/options/logs/entry_exit/level", node)) {
                  // The message is empty, so the LogType alone marks the record as a node entry.
                  case "INFO" -> LOGGER.info(message.getString("request_id"), nodeId, context.getFlowVersionId(),
                          event.address(), nodeLabel, LogType.NODE_ENTRY, MessageType.TEXT, "");
                  case "DEBUG" -> LOGGER.debug(message.getString("request_id"), nodeId, context.getFlowVersionId(),
                          event.address(), nodeLabel, LogType.NODE_ENTRY, MessageType.TEXT, "");
                  case "TRACE" -> LOGGER.trace(message.getString("request_id"), nodeId, context.getFlowVersionId(),
                          event.address(), nodeLabel, LogType.NODE_ENTRY, MessageType.TEXT, "");
                  case "ERROR" -> LOGGER.error(message.getString("request_id"), nodeId, context.getFlowVersionId(),
                          event.address(), nodeLabel, LogType.NODE_ENTRY, MessageType.TEXT, "");
              }
          }
  
          // The level is read before the loop, yet parameters are still collected and masking
          // scripts still run when it is absent; only the final emit is skipped.
          String inputLogLevel = (String) getValueFromJson("/options/logs/input_parameters/level", node);
          // The node must define input_parameters, because forEach is called on it without a null
          // check.
          JsonObject inputParameters = (JsonObject) getValueFromJson("/input_parameters", node);
          JsonObject inputLogData = new JsonObject();
  
          // For an array of size 3 the index is 2. That index selects the latest result here and,
          // as the text "2", also replaces $__result_index in Pipeline pointers.
          int nodeResultArrayIndex = nodeResultArray.size()-1;
          JsonObject nodeInput = nodeResultArray.getJsonObject(nodeResultArrayIndex).getJsonObject("input");
  
          inputParameters.forEach(param -> {
              JsonObject paramValue = (JsonObject) param.getValue();
              String paramKey = param.getKey();
              // This lookup runs for every parameter, logged or not, so the preprocessed data must
              // contain an input section for this node. Only the function-masking branch reads the
              // parameter entry itself.
              JsonObject preProcessedParamValue = preProcessedData.getJsonObject(nodeId).getJsonObject("input").getJsonObject(paramKey);
              // Every parameter must carry is_log_enabled, since a missing flag unboxes null and
              // throws.
              if (paramValue.getBoolean("is_log_enabled")) {
                  final Object result;
                  // Any other masking_type, including none, logs the raw input value under the
                  // parameter's name.
                  if (paramValue.getString("masking_type")!=null&&paramValue.getString("masking_type").equals("function")) {
                      JsonObject functionDetails = preProcessedParamValue.getJsonObject("$__fn");
                      String functionSignature = functionDetails.getString("$__fn_signature");
                      String groovyScript = DEFAULT_IMPORT_STATEMENTS_FOR_THE_SCRIPT + functionDetails.getString("$__fn_script");
  
                      // Create Binding and GroovyShell
                      Binding binding = new Binding();
                      // A fresh binding and shell per parameter keeps one parameter's argument
                      // variables from reaching another parameter's script.
                      GroovyShell shell = new GroovyShell(binding);
  
                      // Parse the script and create a Script object
                      Script script = shell.parse(groovyScript);
  
                      // Each argument name becomes a binding variable, and its source decides
                      // where the value comes from; an argument without a source makes the String
                      // switch throw.
                      JsonObject methodArguments = paramValue.getJsonObject("masking").getJsonObject("arguments");
                      for (Map.Entry<String, Object> entry : methodArguments) {
  
                          JsonObject argument = (JsonObject) entry.getValue();
  
                          JsonObject preProcessedMaskingParams = preProcessedParamValue.getJsonObject("$__args");
  
                          switch (argument.getString("source")) {
                              case "Inline" -> {
                                  // Inline binds the value of the parameter being masked, not a
                                  // value named after the argument. The deep copy means a script
                                  // that changes a JsonObject or JsonArray argument does not alter
                                  // nodeInput, which still supplies raw values for later
                                  // parameters.
                                  binding.setVariable(entry.getKey(), nodeInput.copy().getValue(param.getKey()));
                              }
                              case "User Defined" -> {
                                  // Sub-parameter resolution happens only when the stored value is
                                  // a JsonObject that has both $__subParams and $__value. Otherwise
                                  // the stored value is bound unchanged.
                                  if (preProcessedMaskingParams.getValue(entry.getKey()) instanceof JsonObject
                                          && preProcessedMaskingParams.getJsonObject(entry.getKey()).containsKey("$__subParams")
                                          && preProcessedMaskingParams.getJsonObject(entry.getKey()).containsKey("$__value")) {
                                      binding.setVariable(entry.getKey(),
                                              ResolveSubparams.getResolvedSubParams(preProcessedMaskingParams.getJsonObject(entry.getKey()), pipeline
                                              ));
                                  } else {
                                      binding.setVariable(entry.getKey(), preProcessedMaskingParams.getValue(entry.getKey()));
                                  }
                              }
                              // $__value holds a JSON pointer into the pipeline; with three
                              // results, a pointer "/a/$__result_index/b" is queried as "/a/2/b".
                              case "Pipeline" -> {
                                  binding.setVariable(entry.getKey(),
                                          getValueFromPipeline(preProcessedMaskingParams.getJsonObject(entry.getKey()).getString("$__value")
                                                  , pipeline, String.valueOf(nodeResultArrayIndex))
                                  );
                              }
                              // Any other source binds the preprocessed value as it is, like User
                              // Defined without sub-parameters.
                              default -> binding.setVariable(entry.getKey(), preProcessedMaskingParams.getValue(entry.getKey()));
                          }
                      }
                      // Bound after the arguments, so the script wins if an argument happens to
                      // use the same variable name.
                      binding.setVariable(METHOD_CALL_BINDING_VARIABLE, script);
                      // An exception thrown by the script leaves this method before any input
                      // record is emitted, although the entry record has already been written.
                      result =shell.evaluate(METHOD_CALL_BINDING_VARIABLE + "." + functionSignature);
                  }
                  else {
                      // The raw value is logged as it is, without a copy.
                      result = nodeInput.getValue(param.getKey());
                  }
                  inputLogData.put(param.getKey(), result);
              }
          });
  
          // Input records use MessageType.JSON because the payload is the JsonObject of collected
          // parameter values.
          if (inputLogLevel != null) {
              switch (inputLogLevel) {
                  case "INFO" -> LOGGER.info(
                          message.getString("request_id"),
                          nodeId,
                          context.getFlowVersionId(),
                          event.address(), nodeLabel, LogType.INPUT, MessageType.JSON, inputLogData);
                  case "DEBUG" -> LOGGER.debug(
                          message.getString("request_id"),
                          nodeId,
                          context.getFlowVersionId(),
                          event.address(), nodeLabel, LogType.INPUT, MessageType.JSON, inputLogData);
                  case "TRACE" -> LOGGER.trace(
                          message.getString("request_id"),
                          nodeId,
                          context.getFlowVersionId(),
                          event.address(), nodeLabel, LogType.INPUT, MessageType.JSON, inputLogData);
                  case "ERROR" -> LOGGER.error(
                          message.getString("request_id"),
                          nodeId,
                          context.getFlowVersionId(),
                          event.address(), nodeLabel, LogType.INPUT, MessageType.JSON, inputLogData);
              }
          }
      }
  
      /**
       * The caller supplies the Context, masking data, flow JSON and result index instead of
       * having them looked up. The index arrives as text and is substituted as is into Pipeline
       * pointers.
       */
      public static void nodeOutLog(
              Message<Object> currentEvent,
              String requestId,
              String nodeId,
              JsonObject pipeline,
              JsonObject nodeOutput,
              Context context,
              JsonObject preProcessedData,
              JsonObject flowJson,
              String nodeResultArrayIndex) {
          JsonObject node = (JsonObject) getValueFromJson("/nodes/" + nodeId, flowJson);
          String nodeLabel = (String) getValueFromJson("/metadata/nodelabel", node);
  
          String outputLogLevel = (String) getValueFromJson("/options/logs/output_parameters/level", node);
          // The node must define output_parameters, for the same reason as on the input side.
          JsonObject outputParameters = (JsonObject) getValueFromJson("/output_parameters", node);
          JsonObject outputLogData = new JsonObject();
          outputParameters.forEach(param -> {
              JsonObject paramValue = (JsonObject) param.getValue();
              String paramKey = param.getKey();
              // This requires an output section for the node in the preprocessed data, even for
              // parameters whose logging is off.
              JsonObject preProcessedParamValue = preProcessedData.getJsonObject(nodeId).getJsonObject("output").getJsonObject(paramKey);
              if (paramValue.getBoolean("is_log_enabled")) {
  
                  final Object logData;
                  if (paramValue.getString("masking_type")!=null&&paramValue.getString("masking_type").equals("function")) {
                      JsonObject functionDetails = preProcessedParamValue.getJsonObject("$__fn");
                      String functionSignature = functionDetails.getString("$__fn_signature");
                      String groovyScript = DEFAULT_IMPORT_STATEMENTS_FOR_THE_SCRIPT + functionDetails.getString("$__fn_script");
  
                      // Create Binding and GroovyShell
                      Binding binding = new Binding();
                      GroovyShell shell = new GroovyShell(binding);
  
                      // Parse the script and create a Script object
                      Script script = shell.parse(groovyScript);
  
                      JsonObject methodArguments = paramValue.getJsonObject("masking").getJsonObject("arguments");
                      for (Map.Entry<String, Object> entry : methodArguments) {
  
                          JsonObject argument = (JsonObject) entry.getValue();
  
                          JsonObject preProcessedMaskingParams = preProcessedParamValue.getJsonObject("$__args");
  
                          switch (argument.getString("source")) {
                              case "Inline" -> {
                                  // Binds a deep copy of this parameter's output value, so a
                                  // script that changes it cannot affect later parameters.
                                  binding.setVariable(entry.getKey(), nodeOutput.copy().getValue(param.getKey()));
                              }
                              case "User Defined" -> {
                                  // Unlike the input side, any JsonObject value is passed to
                                  // ResolveSubparams here, without checking for $__subParams and
                                  // $__value keys.
                                  if (preProcessedMaskingParams.getValue(entry.getKey()) instanceof JsonObject) {
                                      binding.setVariable(entry.getKey(),
                                              ResolveSubparams.getResolvedSubParams(preProcessedMaskingParams.getJsonObject(entry.getKey()), pipeline));
                                  } else {
                                      binding.setVariable(entry.getKey(), preProcessedMaskingParams.getValue(entry.getKey()));
                                  }
                              }
                              case "Pipeline" -> {
                                  binding.setVariable(entry.getKey(),
                                          getValueFromPipeline(preProcessedMaskingParams.getJsonObject(entry.getKey()).getString("$__value")
                                                  , pipeline, nodeResultArrayIndex)
                                  );
                              }
                              default -> binding.setVariable(entry.getKey(), preProcessedMaskingParams.getValue(entry.getKey()));
                          }
                      }
                      binding.setVariable(METHOD_CALL_BINDING_VARIABLE, script);
                      // As on the input side, a script exception propagates out before any output
                      // record is emitted.
                      logData = shell.evaluate(METHOD_CALL_BINDING_VARIABLE + "." + functionSignature);
                  }
                  else {
                      logData = nodeOutput.getValue(param.getKey());
                  }
                  outputLogData.put(param.getKey(), logData);
              }
          });
          // Outputs are logged before the exit record, the reverse of the entry-then-input order
          // in nodeInLog.
          if (outputLogLevel != null) {
              switch (outputLogLevel) {
                  case "INFO" -> LOGGER.info(
                          requestId,
                          nodeId,
                          context.getFlowVersionId(),
                          currentEvent.address(), nodeLabel, LogType.OUTPUT, MessageType.JSON, outputLogData);
                  case "DEBUG" -> LOGGER.debug(
                          requestId,
                          nodeId,
                          context.getFlowVersionId(),
                          currentEvent.address(), nodeLabel, LogType.OUTPUT, MessageType.JSON, outputLogData);
                  case "TRACE" -> LOGGER.trace(
                          requestId,
                          nodeId,
                          context.getFlowVersionId(),
                          currentEvent.address(), nodeLabel, LogType.OUTPUT, MessageType.JSON, outputLogData);
                  case "ERROR" -> LOGGER.error(
                          requestId,
                          nodeId,
                          context.getFlowVersionId(),
                          currentEvent.address(), nodeLabel, LogType.OUTPUT, MessageType.JSON, outputLogData);
              }
          }
          // The same enable-flag rule applies as for entry records; an unmatched level writes no
          // exit record.
          if (getValueFromJson("/options/logs/entry_exit/level", node) != null
                  && (Boolean) getValueFromJson("/options/logs/entry_exit/is_entry_exit_log_enable", node) ) {
              switch ((String) getValueFromJson("/options/logs/entry_exit/level", node)) {
                  case "INFO" -> LOGGER.info(requestId, nodeId, context.getFlowVersionId(),
                          currentEvent.address(), nodeLabel, LogType.NODE_EXIT, MessageType.TEXT, "");
                  case "DEBUG" -> LOGGER.debug(requestId, nodeId, context.getFlowVersionId(),
                          currentEvent.address(), nodeLabel, LogType.NODE_EXIT, MessageType.TEXT, "");
                  case "TRACE" -> LOGGER.trace(requestId, nodeId, context.getFlowVersionId(),
                          currentEvent.address(), nodeLabel, LogType.NODE_EXIT, MessageType.TEXT, "");
                  case "ERROR" -> LOGGER.error(requestId, nodeId, context.getFlowVersionId(),
                          currentEvent.address(), nodeLabel, LogType.NODE_EXIT, MessageType.TEXT, "");
              }
          }
      }
  
      /**
       * The third argument is the literal text that replaces every $__result_index placeholder.
       * The pattern escapes the '$', and a numeric index contains no characters that replaceAll
       * treats specially in a replacement.
       */
      private static Object getValueFromPipeline(String jsonPointer, JsonObject pipelineData, String size) {
          if (jsonPointer.contains("$__result_index")) {
              jsonPointer = jsonPointer.replaceAll("\\$__result_index", size);
          }
          // JsonPointer.from rejects malformed pointers, and queryJson returns null when the path
          // does not exist.
          JsonPointer pointer = JsonPointer.from(jsonPointer);
          return pointer.queryJson(pipelineData);
      }
  
      /**
       * Returns null for a missing path, so callers that cast the result and then unbox or
       * dereference it require the path to exist.
       */
      private static Object getValueFromJson(String jsonPointer, JsonObject jsonValue) {
          JsonPointer pointer = JsonPointer.from(jsonPointer);
          return pointer.queryJson(jsonValue);
      }
  }
