/*
 * Runs flows whose node 1 has logging options and function-masked parameters, and checks the
 * records FlowLogger sends through Log4j. Masking scripts are stored with cache().putFunction, and
 * each parameter's masking arguments say what every script parameter receives. The reply keeps
 * real values; only logged input and output are masked. The last test only preprocesses a flow and
 * reads MaskParamProcessor's data for it.
 */
package com.telvitec.coupler.logging;

import static com.telvitec.coupler.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvitec.coupler.models.Function;
import com.telvitec.coupler.platform.MaskParamProcessor;

import io.vertx.core.json.JsonObject;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FlowLoggerTest {

    private static final String FLOW_LOGGER = FlowLogger.class.getName();

    @AfterEach
    void undeploy() {
        undeployAll();
    }

    /**
     * Builds the parameter shape the masking is read from: masking_type function, plus a masking
     * object holding function_id and arguments.
     */
    private static JsonObject masked(Object value, long functionId, JsonObject arguments) {
        return param("User Defined", value).put("is_log_enabled", true).put("masking_type", "function")
                .put("masking", new JsonObject().put("function_id", functionId).put("arguments", arguments));
    }

    /**
     * index is the position in the masking function's parameter list; source Inline passes the
     * parameter's own value.
     */
    private static JsonObject argument(int index, String source) {
        return new JsonObject().put("index", index).put("source", source);
    }

    /**
     * Sets one level for the entry/exit, input and output logs, with entry/exit logging on, which
     * gives the four records counted below.
     */
    private static JsonObject logsAt(String level) {
        return new JsonObject().put("logs", new JsonObject()
                .put("entry_exit", new JsonObject().put("is_entry_exit_log_enable", true).put("level", level))
                .put("input_parameters", new JsonObject().put("level", level))
                .put("output_parameters", new JsonObject().put("level", level)));
    }

    /** The node's records, once there are as many as expected: the exit ones follow the reply. */
    private static List<CapturedLogs.Entry> nodeRecords(CapturedLogs logs, int expected) throws InterruptedException {
        List<CapturedLogs.Entry> records = List.of();
        // Polls up to 200 times, 10 ms apart after the first look, so for about two seconds, and
        // returns what it has if fewer records arrive.
        for (int wait = 0; wait < 200 && records.size() < expected; wait++) {
            Thread.sleep(wait == 0 ? 0 : 10);
            // Only FlowLogger's records count, since other loggers also reach the root appender.
            records = logs.entries.stream().filter(entry -> entry.logger().equals(FLOW_LOGGER)).toList();
        }
        return records;
    }

    @Test
    void inputAndOutputAreLoggedThroughTheMaskingFunction() throws InterruptedException {
        // lastFour turns 4111222233334444 into ****4444.
        cache().putFunction(701L, new Function(701, "lastFour", "lastFour(value)", new JsonObject(),
                "def lastFour(value) { '****' + value.substring(value.length() - 4) }", "String", null,
                Function.Category.MASKING_FUNCTION));
        deploy("log.card", input -> new JsonObject().put("token", "tok-" + input.getString("card")));
        JsonObject arguments = new JsonObject().put("value", argument(0, "Inline"));
        // The output parameter has no value of its own; the logged value is the node's result
        // tok-4111222233334444, whose last four digits also give ****4444.
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("log.card").put("options", logsAt("INFO"))
                        .put("input_parameters", new JsonObject().put("card", masked("4111222233334444", 701, arguments)))
                        .put("output_parameters", new JsonObject().put("token", masked(null, 701, arguments))))));

        try (CapturedLogs logs = new CapturedLogs()) {
            // The reply carries the unmasked token, since masking changes only what is logged.
            assertEquals("tok-4111222233334444",
                    await(run(flow, listenerResult(null, new JsonObject()))).getString("token"));

            List<CapturedLogs.Entry> records = nodeRecords(logs, 4);
            // NODE_EXIT follows the reply, which is why nodeRecords waits for four records.
            assertEquals(List.of("NODE_ENTRY", "INPUT", "OUTPUT", "NODE_EXIT"),
                    records.stream().map(entry -> entry.json().getString("logType")).toList());
            records.forEach(entry -> assertEquals("INFO", entry.level()));
            assertEquals(new JsonObject().put("card", "****4444"), records.get(1).json().getJsonObject("log"));
            assertEquals(new JsonObject().put("token", "****4444"), records.get(2).json().getJsonObject("log"));
        }
    }

    @Test
    void userDefinedArgumentReachesTheFunctionWithEveryPipelinePlaceholderReplaced() throws InterruptedException {
        // owner reads its second argument as a JSON object and returns that object's $__value
        // entry.
        cache().putFunction(702L, new Function(702, "owner", "owner(value, owner)", new JsonObject(),
                "def owner(value, owner) { owner.getString('$__value') }", "String", null,
                Function.Category.MASKING_FUNCTION));
        deploy("log.owner", input -> new JsonObject());
        // In {f} {l}, the two placeholders are replaced by node 0's first and last output values;
        // with Ann and Lee, the $__value the function gets is Ann Lee, which replaces 4111 in the
        // log.
        JsonObject arguments = new JsonObject().put("value", argument(0, "Inline"))
                .put("owner", argument(1, "User Defined").put("type", "String").put("value", "{f} {l}")
                        .put("sub_params", new JsonObject()
                                .put("{f}", param("Pipeline", "/0/$__result_index/output_parameters/first/value"))
                                .put("{l}", param("Pipeline", "/0/$__result_index/output_parameters/last/value"))));
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("log.owner").put("options", logsAt("INFO"))
                        .put("input_parameters", new JsonObject().put("card", masked("4111", 702, arguments))))));

        try (CapturedLogs logs = new CapturedLogs()) {
            await(run(flow, listenerResult(null, new JsonObject().put("first", "Ann").put("last", "Lee"))));

            assertEquals(new JsonObject().put("card", "Ann Lee"), nodeRecords(logs, 4).get(1).json().getJsonObject("log"));
        }
    }

    @Test
    void everyMaskedParameterOfANodeIsPreprocessed() {
        // Only preprocessing is checked here: no node is deployed and the flow is not run.
        JsonObject arguments = new JsonObject().put("value", argument(0, "Inline"));
        JsonObject parameters = new JsonObject();
        for (int i = 0; i < 2000; i++) {
            parameters.put("p" + i, masked("v" + i, 701, arguments));
        }
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("log.many").put("input_parameters", parameters).put("output_parameters", parameters))));

        // Masking data is keyed by version id, then by node id, then by input or output, with one
        // entry for each masked parameter: 2000 each.
        JsonObject masking = MaskParamProcessor.getInstance().getMaskingData(flow + "-v1").getJsonObject("1");
        assertEquals(2000, masking.getJsonObject("input").size());
        assertEquals(2000, masking.getJsonObject("output").size());
    }
}
