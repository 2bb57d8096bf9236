/*
 * Gives trigger nodes the same staged startup: after the parent start, preRegister, registerEvents
 * and postRegister run one after another, each gated on the previous stage's promise succeeding.
 * Any stage failure is logged at error level and fails startPromise, and no later stage runs.
 * preRegister and postRegister default to completing at once, so subclasses need only implement
 * registerEvents and complete or fail its promise. Stage successes are logged at debug level and
 * final completion at trace level.
 */
package com.telvitec.coupler.node;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.platform.impl.TriggerNode;

import io.vertx.core.Promise;

public abstract class CouplerTriggerNode extends TriggerNode {

    protected CouplerLogger LOGGER = CouplerLogger.getLogger(CouplerTriggerNode.class);

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        // The parent start receives the same startPromise, which this chain later completes or
        // fails.
        super.start(startPromise);
        Promise<Void> preRegisterPromise = Promise.promise();
        preRegister(preRegisterPromise);

        Promise<Void> registerPromise = Promise.promise();
        // Late-attached handlers still run if preRegister has already completed its promise
        // synchronously.
        preRegisterPromise.future().onSuccess(handler -> {
            LOGGER.debug("start", "Node pre-register Successful for " + this.getClass().getName());
            registerEvents(registerPromise);
        }).onFailure(throwable -> {
            LOGGER.error("preRegister", "Node pre-register failed for " + this.getClass().getName(), throwable);
            startPromise.fail(throwable);
        });

        // Created before the registerPromise handlers so the success handler can pass it to
        // postRegister.
        Promise<Void> postRegisterPromise = Promise.promise();

        registerPromise.future().onSuccess(result -> {
            LOGGER.debug("start", "Node registerEvents Successful for " + this.getClass().getName());
            postRegister(postRegisterPromise);
        }).onFailure(throwable -> {
            LOGGER.error("registerEvents", "Node register failed for " + this.getClass().getName(), throwable);
            startPromise.fail(throwable);
        });

        // Only a successful postRegister completes startPromise.
        postRegisterPromise.future().onSuccess(result -> {
            LOGGER.debug("start", "Node post-register Successful for " + this.getClass().getName());
            startPromise.complete();
            LOGGER.trace("start","Node start complete for " + this.getClass().getName());
        }).onFailure(throwable -> {
            LOGGER.error("postRegister", "Node post-register failed for " + this.getClass().getName(), throwable);
            startPromise.fail(throwable);
        });

    }

    /**
     * Completes at once by default, so the chain moves straight to registerEvents.
     */
    public void preRegister(Promise<Void> preRegisterPromise) {
        preRegisterPromise.complete();
    }

    /**
     * Subclasses implement this method to register event handlers
     */
    public abstract void registerEvents(Promise<Void> registerPromise);

    /**
     * Completes at once by default, so startup finishes as soon as registerEvents succeeds.
     */
    public void postRegister(Promise<Void> postRegisterPromise) {
        postRegisterPromise.complete();
    }

}
