/*
 * Runs a three-stage asynchronous startup for listener verticles: after the parent start,
 * preRegister, registerEvents and postRegister run in turn, each starting only when the previous
 * stage's promise succeeds. A failure at any stage is logged and fails startPromise, and later
 * stages never run because their promises are never completed. All three stages are abstract, so a
 * subclass must complete or fail every promise it is handed, or startup never finishes.
 */
package com.telvitec.coupler.node;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.platform.impl.CouplerListener;

import io.vertx.core.Promise;

public abstract class CouplerListenerNode extends CouplerListener {

    protected CouplerLogger LOGGER = CouplerLogger.getLogger(CouplerListenerNode.class);

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        // The parent start receives the same startPromise, so the parent and this chain both
        // settle one shared promise.
        super.start(startPromise);
        Promise<Void> preRegisterPromise = Promise.promise();
        preRegister(preRegisterPromise);

        Promise<Void> registerPromise = Promise.promise();
        // These handlers are attached after preRegister returns, and a Vert.x future still runs
        // handlers attached after it completes, so a preRegister that completes synchronously is
        // not missed.
        preRegisterPromise.future().onSuccess(handler -> {
            LOGGER.debug("start", "ListenerNode pre-register Successful for " + this.getClass().getName());
            registerEvents(registerPromise);
        }).onFailure(throwable -> {
            LOGGER.error("preRegister", "ListenerNode pre-register failed for " + this.getClass().getName(), throwable);
            startPromise.fail(throwable);
        });

        // This promise is created before the registerPromise handlers so their lambda can capture
        // it.
        Promise<Void> postRegisterPromise = Promise.promise();

        registerPromise.future().onSuccess(result -> {
            LOGGER.debug("start", "ListenerNode registerEvents Successful for " + this.getClass().getName());
            postRegister(postRegisterPromise);
        }).onFailure(throwable -> {
            LOGGER.error("registerEvents", "ListenerNode register failed for " + this.getClass().getName(), throwable);
            startPromise.fail(throwable);
        });

        // This is the only path that completes startPromise.
        postRegisterPromise.future().onSuccess(result -> {
            LOGGER.debug("start", "ListenerNode post-register Successful for " + this.getClass().getName());
            startPromise.complete();
            LOGGER.info("ListenerNode Start complete");
        }).onFailure(throwable -> {
            LOGGER.error("postRegister", "ListenerNode post-register failed for " + this.getClass().getName(), throwable);
            startPromise.fail(throwable);
        });

    }

    public abstract void preRegister(Promise<Void> preRegisterPromise);

    public abstract void registerEvents(Promise<Void> registerPromise);

    public abstract void postRegister(Promise<Void> postRegisterPromise);

}
