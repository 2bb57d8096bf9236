package com.telvitec.coupler.node;

import static com.telvitec.coupler.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CouplerTriggerNodeTest {

    /** Takes the requests and runs the flow's only function node itself. */
    static class Doubler extends CouplerTriggerNode {
        @Override
        public void registerEvents(Promise<Void> registerPromise) {
            vertx.eventBus().<Object>consumer("trigger.double", message -> getInput(message).onSuccess(input ->
                    handleNodeSuccess(message, new JsonObject().put("doubled", input.getInteger("n") * 2))))
                    .completionHandler(registerPromise);
        }
    }

    @AfterEach
    void undeploy() {
        undeployAll();
    }

    @Test
    void triggerRunsAFlowThroughAFunctionNodeToTheReply() {
        String flow = store(flow(new JsonObject().put("n", new JsonObject().put("value", 21)), new JsonObject()
                .put("0", node("trigger").put("next", next("0", "1")))
                .put("1", node("trigger.double").put("input_parameters", new JsonObject()
                        .put("n", param("Flow Variable", "/n"))))));
        Doubler trigger = new Doubler();
        deploy(trigger);

        Promise<JsonObject> reply = Promise.promise();
        trigger.handleListenRequest("trigger-request", "test", flow, trigger.getFlowVersionId(flow),
                trigger.getFlow(flow), listenerResult(null, new JsonObject()), reply);

        assertEquals(42, await(reply.future()).getInteger("doubled"));
    }
}
