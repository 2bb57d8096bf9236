/*
 * Attaches itself to the root logger of the current Log4j configuration when constructed and
 * detaches on close, so tests use it in try-with-resources.
 */
package com.telvitec.coupler.logging;

import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** Collects every record that reaches Log4j's root logger while it is attached. */
class CapturedLogs extends AbstractAppender implements AutoCloseable {

    /**
     * Each captured message is parsed as JSON, so text that is not a JSON object makes the
     * JsonObject constructor throw.
     */
    record Entry(String level, String logger, JsonObject json) {
    }

    final List<Entry> entries = new CopyOnWriteArrayList<>();

    CapturedLogs() {
        super("captured", null, null, true, Property.EMPTY_ARRAY);
        // Started before it is added; updateLoggers makes running loggers use the changed
        // configuration.
        start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(this, null, null);
        context.updateLoggers();
    }

    @Override
    public void append(LogEvent event) {
        entries.add(new Entry(event.getLevel().name(), event.getLoggerName(),
                new JsonObject(event.getMessage().getFormattedMessage())));
    }

    @Override
    public void close() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().removeAppender(getName());
        context.updateLoggers();
        stop();
    }
}
