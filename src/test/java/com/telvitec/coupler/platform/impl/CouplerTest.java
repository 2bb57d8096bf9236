/*
 * These tests check how a flow moves from node to node and how each node's error handling acts.
 * Nodes are deployed either as input-to-output lambdas or as (node, message) handlers that call
 * the node API directly. The error tests share one flow shape, built by failingFlow: listener,
 * failing node 1, and node 2 that reads node 1's error code. They cover the Stop, Continue, Retry
 * and Goto actions, per-node entries against the flow's default action, custom fault replies, and
 * a direct event-bus call that asks for an attempt that was never stored.
 */
package com.telvitec.coupler.platform.impl;

import static com.telvitec.coupler.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telvitec.coupler.platform.exception.CouplerException;
import com.telvitec.coupler.platform.request.GlobalRequestContext;
import com.telvitec.coupler.platform.request.ParamUtils;

import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CouplerTest {

    @AfterEach
    void undeploy() {
        undeployAll();
    }

    @Test
    void nodeResultIsRecordedAndItsResultPicksTheNextNode() {
        // "Result": 1 selects branch "1" of node 1's next, which leads to node 3, so "node.zero"
        // on branch "0" must not run.
        deploy("node.one", input -> new JsonObject().put("Result", 1).put("v", "x"));
        deploy("node.zero", input -> new JsonObject().put("wrong", "branch"));
        deploy("node.three", input -> new JsonObject().put("got", input.getValue("v")));
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("node.one").put("next", next("0", "2", "1", "3")))
                .put("2", node("node.zero"))
                .put("3", node("node.three").put("input_parameters", new JsonObject()
                        .put("v", param("Pipeline", "/1/$__result_index/output_parameters/v/value"))))));

        JsonObject reply = await(run(flow, listenerResult(null, new JsonObject())));

        // Node 3 gets "v" = "x" from node 1's output through the Pipeline pointer.
        assertEquals(new JsonObject().put("got", "x").put("last_node_index", "3"), reply);
    }

    @Test
    void retryCountPastTheStoredAttemptsFailsWith500() {
        Promise<Throwable> inputFailure = Promise.promise();
        // The handler skips the flow and only records why getInput failed, so the test can inspect
        // the error.
        deploy("node.probe", (node, message) -> node.getInput(message).onComplete(r -> inputFailure.complete(r.cause())));
        // Pipeline data for node "1" holds a single attempt, so asking for retry count 1 finds no
        // stored entry.
        ParamUtils.getInstance(VERTX).putPipelineData("probe-request",
                new JsonObject().put("1", new JsonArray().add(new JsonObject().put("input", new JsonObject()))));

        // The message is sent straight to the node with "node_id" and "retry_count" headers, with
        // no flow and no listener.
        VERTX.eventBus().send("node.probe", new JsonObject().put("request_id", "probe-request"),
                new DeliveryOptions().addHeader("node_id", "1").addHeader("retry_count", "1"));

        CouplerException error = (CouplerException) await(inputFailure.future());
        assertEquals(500, error.getStatusCode());
        assertEquals("Request data not present for retry count of 1", error.getErrorMessage());
    }

    /** The node's exceptions entry: on this code, do this action with these properties. */
    private static JsonObject onError(String code, String action, JsonObject properties) {
        // Produces, for example, {"E42": {"action": "Stop", "properties": null}}.
        return new JsonObject().put(code, new JsonObject().put("action", action).put("properties", properties));
    }

    /** Node "0", then node "1" at the given function with the given exceptions and next, then node "2". */
    private static JsonObject failingFlow(String functionId, JsonObject exceptions, JsonObject next) {
        // The constant User Defined "tag" = "x" gives every attempt the same input {tag: x}, which
        // the retry test compares.
        JsonObject failing = node(functionId).put("exceptions", exceptions)
                .put("input_parameters", new JsonObject().put("tag", param("User Defined", "x")));
        // A null next leaves node 1 without a "next", for tests that end at the error or jump away
        // from node 1.
        if (next != null) {
            failing.put("next", next);
        }
        // Node 2 reads node 1's error code through "/1/$__result_index/error/error_code/value", so
        // a Continue hands the code on as "code".
        return flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", failing)
                .put("2", node("error.after").put("input_parameters", new JsonObject()
                        .put("code", param("Pipeline", "/1/$__result_index/error/error_code/value")))));
    }

    @Test
    void stopFailsTheReplyWithTheErrorJson() {
        // Reports error code "E42" with a message and details instead of returning a result.
        deploy("error.stop", (node, message) -> node.handleNodeError(message, "E42", "bad input", "at line 1"));
        deploy("error.after", input -> input);
        JsonObject flow = failingFlow("error.stop", onError("E42", "Stop", null), next("0", "2"));
        // The flow-level default is Continue, but the node's own entry for "E42" is Stop, and the
        // failure asserted below shows the node entry wins.
        flow.getJsonObject("exceptions").put("default_action", "Continue");

        Throwable error = failure(run(store(flow), listenerResult(null, new JsonObject())));

        // The failure message is a JSON string holding error_code, error_message and details,
        // parsed here for comparison.
        assertEquals(new JsonObject().put("error_code", "E42").put("error_message", "bad input")
                .put("details", "at line 1"), new JsonObject(error.getMessage()));
    }

    @Test
    void continueGoesOnToBranchZeroWithTheErrorOfTheThrowable() {
        // A thrown exception is matched by its simple class name, "IllegalStateException", against
        // the node's exceptions entries.
        deploy("error.continue", input -> {
            throw new IllegalStateException("no stock");
        });
        deploy("error.after", input -> input);
        String flow = store(failingFlow("error.continue", onError("IllegalStateException", "Continue", null),
                next("0", "2")));

        JsonObject reply = await(run(flow, listenerResult(null, new JsonObject())));

        // "error.after" echoes its input, so the reply shows the code node 2 received through its
        // Pipeline pointer.
        assertEquals(new JsonObject().put("code", "IllegalStateException").put("last_node_index", "2"), reply);
    }

    @Test
    void retryRunsTheNodeAgainUntilTheLimitThenFails() {
        // Handlers fill these lists on Vert.x threads while the test thread reads them afterwards.
        List<String> retryCounts = new CopyOnWriteArrayList<>();
        List<JsonObject> inputs = new CopyOnWriteArrayList<>();
        deploy("error.retry", (node, message) -> node.getInput(message).onSuccess(input -> {
            retryCounts.add(message.headers().get("retry_count"));
            inputs.add(input);
            node.handleNodeError(message, new IllegalStateException("busy"), "busy");
        }));
        // Two retries mean three attempts in total, with retry counts "0", "1" and "2". After the
        // last attempt the request fails.
        String flow = store(failingFlow("error.retry", onError("IllegalStateException", "Retry",
                new JsonObject().put("number_of_retries", 2).put("retry_interval", 5)), null));

        Throwable error = failure(run("retry-request", flow, listenerResult(null, new JsonObject())));

        // Once retries run out, the failure is JSON naming the request id under "transaction ID"
        // and the node in "error".
        assertEquals(new JsonObject().put("transaction ID", "retry-request")
                .put("error", "Maximum retries exceeded for 1"), new JsonObject(error.getMessage()));
        assertEquals(List.of("0", "1", "2"), retryCounts);
        // Each retry resolves node 1's input again and gets the same {tag: x}.
        assertEquals(List.of(new JsonObject().put("tag", "x"), new JsonObject().put("tag", "x"),
                new JsonObject().put("tag", "x")), inputs);
    }

    @Test
    void gotoRunsTheGotoNode() {
        deploy("error.goto", input -> {
            throw new IllegalStateException("detour");
        });
        deploy("error.after", input -> new JsonObject().put("ran", "next"));
        // Goto jumps to node 3 instead of following next branch "0" to node 2.
        JsonObject flow = failingFlow("error.goto", onError("IllegalStateException", "Goto",
                new JsonObject().put("goto_node", 3)), next("0", "2"));
        // Node 3 is not in any next map, so only the Goto can reach it.
        flow.getJsonObject("nodes").put("3", node("error.target"));
        deploy("error.target", input -> new JsonObject().put("ran", "goto"));

        JsonObject reply = await(run(store(flow), listenerResult(null, new JsonObject())));

        // "last_node_index" is "3", which confirms the jump and shows that node 2 never ran.
        assertEquals(new JsonObject().put("ran", "goto").put("last_node_index", "3"), reply);
    }

    @Test
    void flowDefaultActionAppliesWhenTheNodeHasNoEntryForTheCode() {
        // The node's only entry is for IllegalStateException, so this IllegalArgumentException
        // falls to the flow's default action. The assertions show that this default fails the
        // request.
        deploy("error.default", input -> {
            throw new IllegalArgumentException("bad");
        });
        deploy("error.after", input -> input);
        String flow = store(failingFlow("error.default", onError("IllegalStateException", "Continue", null),
                next("0", "2")));

        Throwable error = failure(run(flow, listenerResult(null, new JsonObject())));

        JsonObject errorJson = new JsonObject(error.getMessage());
        assertEquals("IllegalArgumentException", errorJson.getString("error_code"));
        // The asserted error_message is "error.default failed", not the exception's own text
        // "bad".
        assertEquals("error.default failed", errorJson.getString("error_message"));
    }

    @Test
    void flowDefaultRetryAndGotoTakeTheFlowsProperties() {
        List<String> retryCounts = new CopyOnWriteArrayList<>();
        deploy("error.flaky", (node, message) -> node.getInput(message).onSuccess(input -> {
            retryCounts.add(message.headers().get("retry_count"));
            node.handleNodeError(message, "E503", "unavailable", null);
        }));
        deploy("error.target", input -> new JsonObject().put("ran", "goto"));
        // The node's exceptions are empty, so every error uses the flow's default Retry with one
        // retry.
        JsonObject retry = failingFlow("error.flaky", new JsonObject(), null);
        retry.put("exceptions", new JsonObject().put("default_action", "Retry")
                .put("properties", new JsonObject().put("number_of_retries", 1).put("retry_interval", 5)));
        // The second flow also has no node entries, and its default is Goto node 3.
        JsonObject jump = failingFlow("error.flaky", new JsonObject(), null);
        jump.getJsonObject("nodes").put("3", node("error.target"));
        jump.put("exceptions", new JsonObject().put("default_action", "Goto")
                .put("properties", new JsonObject().put("goto_node", 3)));

        Throwable error = failure(run("default-retry", store(retry), listenerResult(null, new JsonObject())));
        JsonObject reply = await(run(store(jump), listenerResult(null, new JsonObject())));

        assertEquals("Maximum retries exceeded for 1", new JsonObject(error.getMessage()).getString("error"));
        // The retry flow gives "0" and "1", two attempts, before it fails. The goto flow gives one
        // "0" before jumping, so the list is "0", "1", "0".
        assertEquals(List.of("0", "1", "0"), retryCounts);
        assertEquals(new JsonObject().put("ran", "goto").put("last_node_index", "3"), reply);
    }

    @Test
    void customFaultCompletesTheReplyAndEndsTheRequest() {
        Promise<Boolean> requestStateLeft = Promise.promise();
        deploy("fault.node", (node, message) -> {
            // The state is checked right after the fault reply: both the request context and the
            // pipeline data for "fault-request" must already be gone.
            node.handleCustomFaultResponse(message, new JsonObject().put("fault", "teapot"));
            requestStateLeft.complete(GlobalRequestContext.getInstance().isRequestCxtPresent("fault-request")
                    || ParamUtils.getInstance(VERTX).getPipelineData("fault-request") != null);
        });
        deploy("error.after", input -> input);
        String flow = store(failingFlow("fault.node", new JsonObject(), next("0", "2")));

        JsonObject reply = await(run("fault-request", flow, listenerResult(null, new JsonObject())));

        // The reply is the custom body as given, with no "last_node_index" added.
        assertEquals(new JsonObject().put("fault", "teapot"), reply);
        assertFalse(await(requestStateLeft.future()));
    }
}
