/*
 * Deploys one node of each base class, with steps that record their own names, and checks that
 * preRegister, registerEvents and postRegister run in that order. When the step named in
 * failingStep fails its promise, deployment fails with that same exception and no later step runs.
 */
package com.telvitec.coupler.node;

import static com.telvitec.coupler.FlowHarness.VERTX;
import static com.telvitec.coupler.FlowHarness.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.vertx.core.Promise;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class NodeStartTest {

    /**
     * Steps may be recorded off the test thread, hence a concurrent list.
     */
    private final List<String> steps = new CopyOnWriteArrayList<>();
    private final RuntimeException broken = new RuntimeException("step failed");
    private String failingStep;

    /**
     * Records the step, then fails the promise with broken only for the step named in failingStep.
     */
    private void step(String name, Promise<Void> promise) {
        steps.add(name);
        if (name.equals(failingStep)) {
            promise.fail(broken);
        } else {
            promise.complete();
        }
    }

    @Test
    void failedStepFailsTheDeploymentAndSkipsTheLaterSteps() {
        failingStep = "pre";
        // A failed preRegister stops the listener node before registerEvents.
        assertSame(broken, failure(VERTX.deployVerticle(new CouplerListenerNode() {
            public void preRegister(Promise<Void> promise) { step("pre", promise); }
            public void registerEvents(Promise<Void> promise) { step("register", promise); }
            public void postRegister(Promise<Void> promise) { step("post", promise); }
        })));
        assertEquals(List.of("pre"), steps);

        steps.clear();
        failingStep = "register";
        assertSame(broken, failure(VERTX.deployVerticle(new CouplerNode() {
            public void preRegister(Promise<Void> promise) { step("pre", promise); }
            public void registerEvents(Promise<Void> promise) { step("register", promise); }
            public void postRegister(Promise<Void> promise) { step("post", promise); }
        })));
        assertEquals(List.of("pre", "register"), steps);

        steps.clear();
        failingStep = "post";
        // Only a failing postRegister lets all three steps run.
        assertSame(broken, failure(VERTX.deployVerticle(new CouplerTriggerNode() {
            public void preRegister(Promise<Void> promise) { step("pre", promise); }
            public void registerEvents(Promise<Void> promise) { step("register", promise); }
            public void postRegister(Promise<Void> promise) { step("post", promise); }
        })));
        assertEquals(List.of("pre", "register", "post"), steps);
    }
}
