package com.telvitec.coupler.platform.impl;

import static com.telvitec.coupler.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvitec.coupler.platform.exception.CouplerException;
import com.telvitec.coupler.platform.request.ParamUtils;

import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CouplerTest {

    @AfterEach
    void undeploy() {
        undeployAll();
    }

    @Test
    void nodeResultIsRecordedAndItsResultPicksTheNextNode() {
        deploy("node.one", work(input -> new JsonObject().put("Result", 1).put("v", "x")));
        deploy("node.zero", work(input -> new JsonObject().put("wrong", "branch")));
        deploy("node.three", work(input -> new JsonObject().put("got", input.getValue("v"))));
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("node.one").put("next", next("0", "2", "1", "3")))
                .put("2", node("node.zero"))
                .put("3", node("node.three").put("input_parameters", new JsonObject()
                        .put("v", param("Pipeline", "/1/$__result_index/output_parameters/v/value"))))));

        JsonObject reply = await(run(flow, listenerResult(null, new JsonObject())));

        assertEquals(new JsonObject().put("got", "x").put("last_node_index", "3"), reply);
    }

    @Test
    void retryCountPastTheStoredAttemptsFailsWith500() {
        Promise<Throwable> inputFailure = Promise.promise();
        deploy("node.probe", (node, message) -> node.getInput(message).onComplete(r -> inputFailure.complete(r.cause())));
        ParamUtils.getInstance(VERTX).putPipelineData("probe-request",
                new JsonObject().put("1", new JsonArray().add(new JsonObject().put("input", new JsonObject()))));

        VERTX.eventBus().send("node.probe", new JsonObject().put("request_id", "probe-request"),
                new DeliveryOptions().addHeader("node_id", "1").addHeader("retry_count", "1"));

        CouplerException error = (CouplerException) await(inputFailure.future());
        assertEquals(500, error.getStatusCode());
        assertEquals("Request data not present for retry count of 1", error.getErrorMessage());
    }
}
