/*
 * Implements every CouplerLogger operation as an empty body, so a caller holding this logger can
 * make any logging call and nothing is written, buffered or forwarded. The class keeps no fields
 * and shares no state, so instances are interchangeable and calls may arrive in any order, or from
 * any thread, without effect. Arguments are never read: null request ids, events, metadata,
 * messages or throwables pass through with no check and no exception. Instances come from
 * NoOpLoggerFactory in this package through the package-private constructors.
 */
package com.telvitec.coupler.logging.impl;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.logging.LogType;
import com.telvitec.coupler.logging.MessageType;

import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Java evaluates arguments before the call, so any string building a caller does for a message
 * still runs even though this logger drops the result.
 */
public class NoOpLogger implements CouplerLogger {

    /**
     * Package-private, so code outside this package gets a NoOpLogger only through
     * NoOpLoggerFactory or another class in the same package.
     */
    NoOpLogger() {

    }

    // The class is accepted for symmetry with the real logger and ignored.
    NoOpLogger(Class<?> clazz) {

    }

    /**
     * The request id and the text are both dropped, and nothing links them to later calls with the
     * same id.
     */
    @Override
    public void transaction(String requestId, String message) {

    }

    /**
     * The metadata object is neither read nor changed, so the caller may reuse or mutate it after
     * the call.
     */
    @Override
    public void transaction(String requestId, String eventName, JsonObject metadata) {

    }

    /**
     * The masked form behaves like the unmasked one: no masking runs, because no output is ever
     * produced to mask.
     */
    @Override
    public void transactionMasked(String requestId, String eventName, JsonObject metadata) {

    }

    /**
     * The event bus message is not read, replied to or failed, so its sender sees no effect from
     * this call.
     */
    @Override
    public void transactionEntry(Message<Object> event, JsonObject metadata) {

    }

    @Override
    public void transactionEntryMasked(Message<Object> event, JsonObject metadata) {

    }

    @Override
    public void transactionExitMasked(Message<Object> event, JsonObject metadata) {

    }

    /**
     * Entry and exit calls need not be paired here; an exit with no entry, or repeated entries,
     * change nothing.
     */
    @Override
    public void transactionEntry(Message<Object> message) {

    }

    @Override
    public void transactionExit(Message<Object> message, JsonObject metadata) {

    }

    @Override
    public void transactionExit(Message<Object> message) {

    }

    @Override
    public void transaction(Message<Object> message, JsonObject metadata) {

    }

    @Override
    public void transactionMasked(Message<Object> message, JsonObject metadata) {

    }

    /**
     * No record of open flows is kept, so flow entry and exit may be unmatched or nested without
     * harm.
     */
    @Override
    public void flowEntry(String requestId) {

    }

    @Override
    public void flowExit(String requestId) {

    }

    /**
     * The MessageType is ignored, so every type, including null, leads to the same empty outcome.
     */
    @Override
    public void traceMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, Object message) {

    }

    /**
     * The hint is dropped along with the message; passing one costs nothing beyond building its
     * string.
     */
    @Override
    public void traceHintMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String hint, Object message) {

    }

    @Override
    public void debugHintMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String hint, Object message) {

    }

    @Override
    public void debugMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, Object message) {

    }

    @Override
    public void infoMasked(String requestId, String nodeId, String flowVersionId, MessageType type, Object message) {

    }

    @Override
    public void infoHintMasked(String requestId, String nodeId, String flowVersionId, MessageType type, String hint, Object message) {

    }

    @Override
    public void errorMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, Object message) {

    }

    @Override
    public void errorHintMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String hint, Object message) {

    }

    /**
     * No level check happens anywhere in this class, so error calls are discarded just like trace
     * and debug calls.
     */
    @Override
    public void error(String requestId, String methodName, MessageType type, Object message) {

    }

    @Override
    public void errorHint(String requestId, String methodName, MessageType type, String hint, Object message) {

    }


    @Override
    public void error(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, Object message) {

    }

    @Override
    public void errorHint(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String hint, Object message) {

    }

    @Override
    public void traceMasked(Message<Object> event, MessageType type, Object message) {

    }

    @Override
    public void traceHintMasked(Message<Object> event, MessageType type, String hint, Object message) {

    }

    @Override
    public void debugMasked(Message<Object> event, MessageType type, Object message) {

    }

    @Override
    public void debugMasked(Message<Object> event, MessageType type, JsonObject metadata, Object message) {

    }

    @Override
    public void debugHintMasked(Message<Object> event, MessageType type, String hint, Object message) {

    }

    @Override
    public void debugHintMasked(Message<Object> event, MessageType type, String hint, JsonObject metadata, Object message) {

    }

    @Override
    public void debugMasked(Message<Object> event) {

    }

    @Override
    public void warn(Message<Object> message, MessageType type, Object entity) {

    }

    /**
     * The throwable is not rethrown, printed or inspected; control returns to the caller normally.
     */
    @Override
    public void warn(Message<Object> message, MessageType type, Object entity, Throwable throwable) {

    }

    @Override
    public void warnHint(Message<Object> message, MessageType type, String hint, String entity) {

    }

    @Override
    public void warnHint(Message<Object> message, MessageType type, String hint, String entity, Throwable throwable) {

    }

    /**
     * Unlike the Object overloads, this masked warning takes its message as a String, but either
     * form is dropped.
     */
    @Override
    public void warnMasked(Message<Object> event, MessageType type, String message) {

    }

    @Override
    public void warnMasked(Message<Object> event, MessageType type, String message, Throwable throwable) {

    }

    @Override
    public void warnHintMasked(Message<Object> message, MessageType type, String hint, String entity) {

    }

    @Override
    public void warnHintMasked(Message<Object> message, MessageType type, String hint, String entity, Throwable throwable) {

    }

    @Override
    public void errorMasked(Message<Object> event, MessageType type, Object message) {

    }

    @Override
    public void errorHintMasked(Message<Object> message, MessageType type, String hint, Object entity) {

    }

    @Override
    public void errorMasked(Message<Object> event, MessageType type, String message, Throwable throwable) {

    }

    @Override
    public void errorHintMasked(Message<Object> message, MessageType type, String hint, String entity, Throwable throwable) {

    }

    @Override
    public void infoMasked(Message<Object> event, MessageType type, Object message) {

    }

    @Override
    public void info(Message<Object> message, MessageType type, Object entity) {

    }

    @Override
    public void infoHintMasked(Message<Object> message, MessageType type, String hint, Object entity) {

    }

    @Override
    public void infoHint(Message<Object> message, MessageType type, String hint, Object entity) {

    }

    /**
     * A fatal call does not stop or signal anything; the method returns at once like every other
     * one here.
     */
    @Override
    public void fatal(Message<Object> message, MessageType type, Object entity) {

    }

    @Override
    public void fatal(Message<Object> message, MessageType type, Object entity, Throwable throwable) {

    }

    @Override
    public void fatalHint(Message<Object> message, MessageType type, String hint, String entity) {

    }

    @Override
    public void fatalHint(Message<Object> message, MessageType type, String hint, String entity, Throwable throwable) {

    }

    @Override
    public void fatalMasked(Message<Object> event, MessageType type, String message) {

    }

    @Override
    public void fatalMasked(Message<Object> event, MessageType type, String message, Throwable throwable) {

    }

    @Override
    public void fatalHintMasked(Message<Object> message, MessageType type, String hint, String entity) {

    }

    @Override
    public void fatalHintMasked(Message<Object> message, MessageType type, String hint, String entity, Throwable throwable) {

    }

    @Override
    public void flowExit(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, Object message) {

    }

    @Override
    public void flowEntry(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, Object message) {

    }

    /**
     * The nodeLabel and LogType are ignored too, so this widest overload costs no more than the
     * narrow ones.
     */
    @Override
    public void error(String requestId, String nodeId, String flowVersionId, String methodName, String nodeLabel, LogType logType, MessageType type, Object message) {

    }

    @Override
    public void error(String requestId, String methodName, MessageType type, Object message, Throwable throwable) {

    }

    /**
     * Both the error text and the throwable are discarded; the caller stays responsible for any
     * handling of the failure.
     */
    @Override
    public void error(String requestId, String errorMessage, Throwable throwable) {

    }

    /**
     * The message Object is never turned into a string, so its toString is not called and cannot
     * throw from here.
     */
    @Override
    public void info(String requestId, Object message) {

    }

    @Override
    public void info(String requestId, String nodeId, String flowVersionId, MessageType type, Object message) {

    }

    @Override
    public void info(String requestId, String nodeId, String flowVersionId, String methodName, String nodeLabel, LogType logType, MessageType type, Object message) {

    }

    @Override
    public void infoHint(String requestId, String nodeId, String flowVersionId, MessageType type, String hint, Object message) {

    }

    @Override
    public void trace(String requestId, String methodName, MessageType type, Object message) {

    }

    @Override
    public void traceHint(String requestId, String methodName, MessageType type, String hint, Object message) {

    }

    @Override
    public void trace(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, Object message) {

    }

    @Override
    public void trace(String requestId, String nodeId, String flowVersionId, String methodName, String nodeLabel, LogType logType, MessageType type, Object message) {

    }

    @Override
    public void traceHint(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String hint, Object message) {

    }


    /**
     * The error arrives as a Throwable parameter named error, and it is neither logged nor
     * wrapped.
     */
    @Override
    public void error(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String message, Throwable error) {

    }

    @Override
    public void errorHint(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String hint, String message, Throwable error) {

    }

    @Override
    public void errorMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String message, Throwable error) {

    }

    @Override
    public void errorHintMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String hint, String message, Throwable error) {

    }

    /**
     * Debug output is suppressed regardless of any configured level, since none is consulted.
     */
    @Override
    public void debug(String requestId, String methodName, MessageType type, Object message) {

    }

    @Override
    public void debugHint(String requestId, String methodName, MessageType type, String hint, Object message) {

    }

    @Override
    public void debug(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, Object message) {

    }

    @Override
    public void debug(String requestId, String nodeId, String flowVersionId, String methodName, String nodeLabel, LogType logType, MessageType type, Object message) {

    }

    @Override
    public void debugHint(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type, String hint, Object message) {

    }


    /**
     * debugEntry and debugExit are dropped, so no method nesting or timing is tracked.
     */
    @Override
    public void debugEntry(String requestId, String methodName) {

    }

    @Override
    public void debugExit(String requestId, String methodName) {

    }

    /**
     * Overloads without a request id are dropped in the same way, so calls with no request context
     * behave no differently.
     */
    @Override
    public void trace(String methodName, Object message) {

    }

    /**
     * This overload takes the hint last, after the message, while debugHint and errorHint take it
     * before; the order does not matter here since all are ignored.
     */
    @Override
    public void traceHint(String methodName, Object message, String hint) {

    }

    @Override
    public void trace(String requestId, String methodName, Object message) {

    }

    @Override
    public void traceHint(String requestId, String methodName, String hint, Object message) {

    }

    @Override
    public void debug(String methodName, Object message) {

    }

    @Override
    public void debugHint(String methodName, String hint, Object message) {

    }

    /**
     * The single-argument info call accepts any Object, including null, and returns without
     * touching it.
     */
    @Override
    public void info(Object message) {

    }

    @Override
    public void infoHint(String hint, Object message) {

    }

    @Override
    public void error(String methodName, Object message) {

    }

    @Override
    public void errorHint(String methodName, String hint, Object message) {

    }

    @Override
    public void error(String methodName, Object message, Throwable throwable) {

    }

    @Override
    public void errorHint(String methodName, String hint, Object message, Throwable throwable) {

    }

    /**
     * Nothing about the caught throwable is recorded; the caller still owns its handling after
     * this returns.
     */
    @Override
    public void catching(String methodName, Throwable throwable) {

    }

    /**
     * Message-based overloads ignore the event as well as the entity, so no headers or body of the
     * event are read.
     */
    @Override
    public void trace(Message<Object> message, MessageType type, Object entity) {

    }

    @Override
    public void traceHint(Message<Object> message, MessageType type, String hint, Object entity) {

    }

    @Override
    public void debug(Message<Object> message, MessageType type, Object entity) {

    }

    /**
     * The extra metadata argument changes nothing compared with the overload without it.
     */
    @Override
    public void debug(Message<Object> message, MessageType type, JsonObject metadata, Object entity) {

    }

    @Override
    public void debugHint(Message<Object> message, MessageType type, String hint, Object entity) {

    }

    @Override
    public void debugHint(Message<Object> message, MessageType type, String hint, JsonObject metadata, Object entity) {

    }

    @Override
    public void error(Message<Object> message, MessageType type, Object entity) {

    }

    @Override
    public void errorHint(Message<Object> message, MessageType type, String hint, Object entity) {

    }

    /**
     * The exception parameter is named e here; it is ignored in the same way as in the other
     * overloads.
     */
    @Override
    public void error(Message<Object> message, MessageType type, Object entity, Throwable e) {

    }

    /**
     * Here the entity must be a String, not an Object, but it is dropped like the rest.
     */
    @Override
    public void errorHint(Message<Object> message, MessageType type, String hint, String entity, Throwable e) {

    }
}
