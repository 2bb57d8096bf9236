/*
 * Runs flows through CouplerTriggerNode subclasses that act both as the flow's entry node and as
 * its one function node. reply hands a request to the trigger, together with the flow and version
 * id that the trigger's own getFlow and getFlowVersionId return, and gives back the reply
 * promise's future. The tests cover a full run, the flow-level Retry default running out, and node
 * input that cannot be stored.
 */
package com.telvitec.coupler.node;

import static com.telvitec.coupler.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvitec.coupler.platform.exception.CouplerException;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CouplerTriggerNodeTest {

    /** Takes the requests and runs the flow's only function node itself. */
    static class Doubler extends CouplerTriggerNode {
        @Override
        public void registerEvents(Promise<Void> registerPromise) {
            // The consumer address matches node 1's function_id, so the flow's step to node 1
            // arrives here; n is read as an integer and doubled.
            vertx.eventBus().<Object>consumer("trigger.double", message -> getInput(message).onSuccess(input ->
                    handleNodeSuccess(message, new JsonObject().put("doubled", input.getInteger("n") * 2))))
                    .completionHandler(registerPromise);
        }
    }

    /** Fails every request it takes with code E503. */
    static class Unavailable extends CouplerTriggerNode {
        @Override
        public void registerEvents(Promise<Void> registerPromise) {
            // Answers each request with error code E503 and no details, which leaves the reply to
            // the flow's exception handling.
            vertx.eventBus().<Object>consumer("trigger.down", message -> getInput(message).onSuccess(input ->
                    handleNodeError(message, "E503", "unavailable", null)))
                    .completionHandler(registerPromise);
        }
    }

    private static Future<JsonObject> reply(CouplerTriggerNode trigger, String flow, JsonObject listenerResult) {
        Promise<JsonObject> reply = Promise.promise();
        trigger.handleListenRequest("trigger-" + flow, "test", flow, trigger.getFlowVersionId(flow),
                trigger.getFlow(flow), listenerResult, reply);
        return reply.future();
    }

    @AfterEach
    void undeploy() {
        undeployAll();
    }

    @Test
    void triggerRunsAFlowThroughAFunctionNodeToTheReply() {
        // Flow variable n holds 21, and the Flow Variable source /n makes it node 1's input n, so
        // Doubler answers 42.
        String flow = store(flow(new JsonObject().put("n", new JsonObject().put("value", 21)), new JsonObject()
                .put("0", node("trigger").put("next", next("0", "1")))
                .put("1", node("trigger.double").put("input_parameters", new JsonObject()
                        .put("n", param("Flow Variable", "/n"))))));
        Doubler trigger = new Doubler();
        deploy(trigger);

        assertEquals(42, await(reply(trigger, flow, listenerResult(null, new JsonObject()))).getInteger("doubled"));
    }

    @Test
    void flowDefaultRetryTakesTheFlowsPropertiesThenFails() {
        JsonObject flowJson = flow(new JsonObject(), new JsonObject()
                .put("0", node("trigger").put("next", next("0", "1")))
                .put("1", node("trigger.down")));
        // Node 1's own exceptions are empty, so the flow-level Retry applies: one retry, 5 apart,
        // and then the reply fails with a JSON message that names node 1.
        flowJson.put("exceptions", new JsonObject().put("default_action", "Retry")
                .put("properties", new JsonObject().put("number_of_retries", 1).put("retry_interval", 5)));
        String flow = store(flowJson);
        Unavailable trigger = new Unavailable();
        deploy(trigger);

        Throwable error = failure(reply(trigger, flow, listenerResult(null, new JsonObject())));

        assertEquals("Maximum retries exceeded for 1", new JsonObject(error.getMessage()).getString("error"));
    }

    @Test
    void inputThatCannotBeStoredFailsTheRequest() {
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("trigger").put("next", next("0", "1")))
                .put("1", node("trigger.double"))));
        Doubler trigger = new Doubler();
        deploy(trigger);
        JsonObject listenerResult = listenerResult(null, new JsonObject());
        // Node 1's entry under result is an object, not a list like node 0's, so storing it as
        // node input fails and the reply fails with a CouplerException.
        listenerResult.getJsonObject("result").put("1", new JsonObject().put("note", "not a result list"));

        CouplerException error = (CouplerException) failure(reply(trigger, flow, listenerResult));

        assertEquals("Error while storing node input for 1", error.getErrorMessage());
    }
}
