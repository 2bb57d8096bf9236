/*
 * These tests check how a node's input parameters are resolved from each source: Pipeline pointers
 * into earlier nodes' outputs, Flow Variables, Environment Variables and User Defined values with
 * sub-parameters. Source nodes declare output types of JSON or XML, and "extended_path" then reads
 * inside the value. Other cases cover a node run twice because of a retry, where the pointer must
 * see the later attempt, and an XPath that matches nothing.
 */
package com.telvitec.coupler.platform.request;

import static com.telvitec.coupler.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvitec.coupler.models.EnvVariable;

import io.vertx.core.json.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ParamUtilsTest {

    @AfterEach
    void undeploy() {
        undeployAll();
    }

    /**
     * Declares an output parameter of the given type ("JSON" or "XML") with logging off. The type
     * controls how "extended_path" reads the value.
     */
    private static JsonObject output(String type) {
        return new JsonObject().put("type", type).put("is_log_enabled", false);
    }

    @Test
    void everySourceResolvesAgainstThePipeline() {
        // The environment variable is registered in the cache under the name "PARAM_REGION", which
        // the "region" parameter looks up.
        cache().putEnvironmentVariable(new EnvVariable().setId(901).setName("PARAM_REGION").setValue("north"));
        deploy("param.source", input -> new JsonObject().put("body", new JsonObject().put("city", "Oslo"))
                .put("xml", "<order><id>42</id><item>pen</item></order>"));
        deploy("param.echo", input -> input);
        // Reads "/city" from node 1's JSON body ("Oslo") and writes it at "/customer/city" inside
        // the User Defined object that holds this sub-parameter.
        JsonObject subParamFromBody = param("Pipeline", "/1/$__result_index/output_parameters/body/value")
                .put("extended_path", "/city").put("replacement_path", "/customer/city");
        // The flow variables hold "who" = {value: "Ann"}, which the pointer "/who" resolves to
        // "Ann".
        String flow = store(flow(new JsonObject().put("who", new JsonObject().put("value", "Ann")), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("param.source").put("next", next("0", "2")).put("output_parameters", new JsonObject()
                        .put("body", output("JSON")).put("xml", output("XML"))))
                .put("2", node("param.echo").put("input_parameters", new JsonObject()
                        .put("greeting", param("User Defined", "Hi {who}").put("sub_params", new JsonObject()
                                .put("{who}", param("Flow Variable", "/who"))))
                        .put("city", param("Pipeline", "/1/$__result_index/output_parameters/body/value")
                                .put("extended_path", "/city"))
                        .put("orderId", param("Pipeline", "/1/$__result_index/output_parameters/xml/value")
                                .put("extended_path", "/order/id"))
                        .put("who", param("Flow Variable", "/who"))
                        .put("region", param("Environment Variable", "PARAM_REGION"))
                        .put("request", param("User Defined", new JsonObject().put("customer", new JsonObject()))
                                .put("sub_params", new JsonObject().put("{city}", subParamFromBody)))))));

        JsonObject reply = await(run(flow, listenerResult(null, new JsonObject())));

        // Traced: "{who}" in "Hi {who}" becomes "Hi Ann". XPath /order/id on the XML gives 42 as a
        // number. The empty customer object gains city "Oslo" from the sub-parameter.
        assertEquals(new JsonObject().put("greeting", "Hi Ann").put("city", "Oslo").put("orderId", 42)
                .put("who", "Ann").put("region", "north")
                .put("request", new JsonObject().put("customer", new JsonObject().put("city", "Oslo")))
                .put("last_node_index", "2"), reply);
    }

    @Test
    void pipelinePointerReadsTheLatestAttemptOfANodeRunTwice() {
        AtomicInteger calls = new AtomicInteger();
        // The first call throws, which triggers the node's single Retry. The second call returns
        // attempt 2.
        deploy("param.flaky", input -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("first attempt");
            }
            return new JsonObject().put("attempt", calls.get());
        });
        deploy("param.echo", input -> input);
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("param.flaky").put("next", next("0", "2")).put("exceptions", new JsonObject()
                        .put("IllegalStateException", new JsonObject().put("action", "Retry").put("properties",
                                new JsonObject().put("number_of_retries", 1).put("retry_interval", 1)))))
                .put("2", node("param.echo").put("input_parameters", new JsonObject()
                        .put("attempt", param("Pipeline", "/1/$__result_index/output_parameters/attempt/value"))))));

        JsonObject reply = await(run(flow, listenerResult(null, new JsonObject())));

        // The pointer through "$__result_index" yields 2, so it reads the latest attempt of node
        // 1, not the failed first one.
        assertEquals(new JsonObject().put("attempt", 2).put("last_node_index", "2"), reply);
    }

    @Test
    void xpathMatchingNothingGivesNullAndTheOtherParametersStay() {
        deploy("param.xml", input -> new JsonObject().put("xml", "<order><id>42</id></order>"));
        deploy("param.echo", input -> input);
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("param.xml").put("next", next("0", "2"))
                        .put("output_parameters", new JsonObject().put("xml", output("XML"))))
                .put("2", node("param.echo").put("input_parameters", new JsonObject()
                        .put("coupon", param("Pipeline", "/1/$__result_index/output_parameters/xml/value")
                                .put("extended_path", "/order/coupon"))
                        .put("orderId", param("Pipeline", "/1/$__result_index/output_parameters/xml/value")
                                .put("extended_path", "/order/id"))))));

        JsonObject reply = await(run(flow, listenerResult(null, new JsonObject())));

        // "/order/coupon" matches nothing and resolves to null, while "orderId" in the same input
        // still resolves to 42.
        assertEquals(new JsonObject().putNull("coupon").put("orderId", 42).put("last_node_index", "2"), reply);
    }
}
