/*
 * Resolves a parameter whose "$__value" holds a template and whose "$__subParams" maps placeholder
 * keys to sources. Each source path is read from pipelineData when it points into a node's latest
 * result, and is otherwise used as the literal value. That value is then written into the template
 * at a JSON pointer, or, after optional XPath extraction, put in place of the placeholder text.
 */
package com.telvitec.coupler.platform.utils;

import com.telvitec.coupler.logging.CouplerLogger;

import io.vertx.core.json.JsonObject;
import io.vertx.core.json.pointer.JsonPointer;

import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;

public class ResolveSubparams {

  private static final CouplerLogger LOGGER = CouplerLogger.getLogger(ResolveSubparams.class);

  /**
   * The result holds only "$__value". An empty "$__subParams" yields an empty object, and a
   * missing one throws NullPointerException.
   */
  public static JsonObject getResolvedSubParams(JsonObject parameter, JsonObject pipelineData) {
    JsonObject resolvedParameter = new JsonObject();
    Object value = parameter.getValue("$__value");
    JsonObject subParams = parameter.getJsonObject("$__subParams");
    subParams.stream().forEach(subParam -> {

      JsonObject subParamValue = (JsonObject) subParam.getValue();
      String srcPath = subParamValue.getString("value");
      String xpath = subParamValue.getString("xpath");
      String replacementPath = subParamValue.getString("replacement_path");
      Object valueToReplace = getPointerValue(srcPath, pipelineData);
      // replacement_path takes precedence over xpath, and the value is written at that pointer
      // into the original template.
      if (replacementPath != null) {
        resolvedParameter.put("$__value", writeToJson(replacementPath, value, valueToReplace));

      } else {
        if (xpath != null) {
          // The XPath branch casts the value to String, so the source must resolve to XML text.
          valueToReplace = readXml(xpath, (String) valueToReplace);
        }
        // Each placeholder is replaced in the value the earlier ones left.
        String processedValue = resolvedParameter.getString("$__value") != null
            ? resolvedParameter.getString("$__value") : String.valueOf(value);
        resolvedParameter.put("$__value",
            processedValue.replace(subParam.getKey(), String.valueOf(valueToReplace)));
      }
    });

    return resolvedParameter;
  }

  //Returns Pointer Value
  private static Object getPointerValue(String value, JsonObject pipelineData) {
    // For "/n1/$__result_index/body", the node id is n1, the element is the last one in
    // pipelineData's n1 array, and the pointer "/body" is queried on it.
    if (value.contains("/$__result_index")) {
      String mappedNodeId = value.substring(1, value.indexOf("/$__"));
      int resultIndex = pipelineData.getJsonArray(mappedNodeId).size() - 1;
      JsonPointer mappingPointer =
          JsonPointer.from(value.
              replace("/" + mappedNodeId + "/$__result_index", ""));
      return mappingPointer.queryJson(
          pipelineData.getJsonArray(mappedNodeId).getJsonObject(resultIndex));
    }
    // Paths without the marker are returned unchanged and used as literal values.
    return value;
  }

  private static Object readXml(String xpath, String xml) {
    LOGGER.debug("readXml", "invoked");
    if (xpath == null || xpath.isEmpty()) {
      return xml;
    } else {
      Selector selector = new Selector(xml);
      SelectorList selected = selector.xpath(xpath);


      // Only the first match is used, and no match gives null. Numeric text becomes a Number, so
      // "42" gives Integer 42.
      String[] matches = selected.extract();
      String value = matches.length > 0 ? matches[0] : null;
      if (NumberUtils.isCreatable(value)) {
        return NumberUtils.createNumber(value);
      }
      return value;
    }
  }

  private static Object writeToJson(String jsonPointer, Object jsonToWriteTo,
      Object valueToWrite) {
    Objects.requireNonNull(jsonPointer, "mapping cannot be null");

    Objects.requireNonNull(jsonToWriteTo);

    JsonPointer pointer = JsonPointer.from(jsonPointer);
    // writeJson returns the root it wrote into, so the whole updated template becomes "$__value".
    return pointer.writeJson(jsonToWriteTo, valueToWrite);

  }
}
