/*
 * Drives a generic node's startup through preRegister, registerEvents and postRegister in order
 * after the parent start, chaining each stage on the promise the previous one completes. A failure
 * at any stage is logged and fails startPromise, and the remaining stages are skipped. Only
 * registerEvents is abstract; the other two stages complete at once unless overridden, so a
 * minimal subclass only registers its handlers and completes registerPromise. Stage progress is
 * logged at trace level.
 */
package com.telvitec.coupler.node;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.platform.impl.Coupler;

import io.vertx.core.Promise;

public abstract class CouplerNode extends Coupler {

    protected CouplerLogger LOGGER = CouplerLogger.getLogger(CouplerNode.class);

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        // The parent start gets the same startPromise, so both settle one shared promise.
        super.start(startPromise);
        Promise<Void> preRegisterPromise = Promise.promise();
        preRegister(preRegisterPromise);

        Promise<Void> registerPromise = Promise.promise();
        // Handlers attached after preRegister still fire if it already completed, because Vert.x
        // futures replay their result to late handlers.
        preRegisterPromise.future().onSuccess(handler -> {
            LOGGER.trace("start", "Node pre-register Successful for " + this.getClass().getName());
            registerEvents(registerPromise);
        }).onFailure(throwable -> {
            LOGGER.error("preRegister", "Node pre-register failed for " + this.getClass().getName(), throwable);
            startPromise.fail(throwable);
        });

        Promise<Void> postRegisterPromise = Promise.promise();

        registerPromise.future().onSuccess(result -> {
            LOGGER.trace("start", "Node registerEvents Successful for " + this.getClass().getName());
            postRegister(postRegisterPromise);
        }).onFailure(throwable -> {
            LOGGER.error("registerEvents", "Node register failed for " + this.getClass().getName(), throwable);
            startPromise.fail(throwable);
        });

        // Success here is the only place startPromise is completed.
        postRegisterPromise.future().onSuccess(result -> {
            LOGGER.trace("start", "Node post-register Successful for " + this.getClass().getName());
            startPromise.complete();
            LOGGER.trace("start","Node start complete for " + this.getClass().getName());
        }).onFailure(throwable -> {
            LOGGER.error("postRegister", "Node post-register failed for " + this.getClass().getName(), throwable);
            startPromise.fail(throwable);
        });

    }

    /**
     * The default completes immediately, so without an override start proceeds directly to
     * registerEvents.
     */
    public void preRegister(Promise<Void> preRegisterPromise) {
        preRegisterPromise.complete();
    }

    /**
     * Subclasses implement this method to register event handlers
     */
    public abstract void registerEvents(Promise<Void> registerPromise);

    /**
     * The default completes immediately, so without an override startPromise completes as soon as
     * registerEvents succeeds.
     */
    public void postRegister(Promise<Void> postRegisterPromise) {
        postRegisterPromise.complete();
    }

}
