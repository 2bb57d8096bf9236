/*
 * These tests run flows that start at a "listener" node "0" and check the reply or the failure.
 * Each test deploys lambda nodes under event-bus addresses and stores a flow that wires them. It
 * then runs the flow with a listener result and awaits the outcome. The cases cover passing one
 * node's output into the next through Pipeline pointers, choosing the first node by result index,
 * and three kinds of failure: an unknown flow, a listener with no next, and input that cannot be
 * stored.
 */
package com.telvitec.coupler.platform.impl;

import static com.telvitec.coupler.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telvitec.coupler.platform.exception.CouplerException;
import com.telvitec.coupler.platform.request.GlobalRequestContext;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CouplerListenerTest {

    /**
     * Addresses such as "listener.two" are reused across tests, so every deployment is removed
     * after each test to keep the tests apart.
     */
    @AfterEach
    void undeploy() {
        undeployAll();
    }

    @Test
    void twoNodeFlowRepliesWithTheLastNodesResult() {
        deploy("listener.one", input -> new JsonObject().put("greeting", "Hi " + input.getString("name")));
        deploy("listener.two", input -> new JsonObject().put("loud", input.getString("text").toUpperCase()));
        // Node 1 reads "name" from node 0's stored output and node 2 reads node 1's "greeting", so
        // "Ann" becomes "Hi Ann" and then "HI ANN".
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("listener.one").put("next", next("0", "2")).put("input_parameters", new JsonObject()
                        .put("name", param("Pipeline", "/0/$__result_index/output_parameters/name/value"))))
                .put("2", node("listener.two").put("input_parameters", new JsonObject()
                        .put("text", param("Pipeline", "/1/$__result_index/output_parameters/greeting/value"))))));

        JsonObject reply = await(run(flow, listenerResult(null, new JsonObject().put("name", "Ann"))));

        // The reply is the last node's output plus "last_node_index" as the string "2", not a
        // number.
        assertEquals(new JsonObject().put("loud", "HI ANN").put("last_node_index", "2"), reply);
    }

    @Test
    void firstNodeIsChosenByResultElseBranchZero() {
        deploy("listener.zero", input -> new JsonObject().put("ran", "zero"));
        deploy("listener.two", input -> new JsonObject().put("ran", "two"));
        // Result 2 has a next entry and runs node 2. Result 7 has none, so branch "0" runs node 1,
        // as the two assertions below show.
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1", "2", "2")))
                .put("1", node("listener.zero"))
                .put("2", node("listener.two"))));

        assertEquals("two", await(run(flow, listenerResult(2, new JsonObject()))).getString("ran"));
        assertEquals("zero", await(run(flow, listenerResult(7, new JsonObject()))).getString("ran"));
    }

    @Test
    void unknownFlowFailsWith404() {
        // No flow is stored under this id, so the run fails before any node is reached.
        CouplerException error = (CouplerException) failure(run("no-such-flow", listenerResult(null, new JsonObject())));

        assertEquals(404, error.getStatusCode());
        assertEquals("FLOW_NOT_FOUND", error.getErrorMessage());
    }

    @Test
    void listenerWithoutNextFailsWithNoNodesToProcess() {
        // Node "0" has no "next", so nothing follows the listener.
        String flow = store(flow(new JsonObject(), new JsonObject().put("0", node("listener"))));

        CouplerException error = (CouplerException) failure(run(flow, listenerResult(null, new JsonObject())));

        assertEquals("No nodes to process", error.getErrorMessage());
    }

    @Test
    void inputThatCannotBeStoredFailsTheRequestAndDropsIt() {
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("listener.unreached"))));
        JsonObject listenerResult = listenerResult(null, new JsonObject());
        // Putting an object instead of a result list under node "1" makes storing that node's
        // input fail, so "listener.unreached" is never deployed or called.
        listenerResult.getJsonObject("result").put("1", new JsonObject().put("note", "not a result list"));

        CouplerException error = (CouplerException) failure(run("unstored-request", flow, listenerResult));

        assertEquals("Error while storing node input for 1", error.getErrorMessage());
        // The failed request must leave no request context behind under its id.
        assertFalse(GlobalRequestContext.getInstance().isRequestCxtPresent("unstored-request"));
    }
}
