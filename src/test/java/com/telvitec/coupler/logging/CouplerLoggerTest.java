/*
 * Checks the JSON records that CouplerLogger writes. A record carries the request context. A
 * TRANSACTION record still passes once the logger's level is ERROR. A masked error with a hint
 * keeps its stack trace.
 */
package com.telvitec.coupler.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonObject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

class CouplerLoggerTest {

    @Test
    void recordCarriesTheRequestContextAndTransactionsPassAnErrorLogger() {
        CouplerLogger logger = CouplerLogger.getLogger(CouplerLoggerTest.class);
        try (CapturedLogs logs = new CapturedLogs()) {
            logger.info("req-1", "node-1", "flow-v1", MessageType.TEXT, "hello");
            // From here on, INFO records from this logger are dropped, so only hello and the
            // transaction reach the appender: two entries.
            Configurator.setLevel(CouplerLoggerTest.class.getName(), Level.ERROR);
            logger.info("req-2", "node-2", "flow-v1", MessageType.TEXT, "dropped");
            logger.transaction("req-2", "done");

            assertEquals(2, logs.entries.size());
            // Unmasked text gives mask 0 and an empty method.
            assertEquals(new CapturedLogs.Entry("INFO", CouplerLoggerTest.class.getName(), new JsonObject()
                    .put("requestId", "req-1").put("method", "").put("nodeId", "node-1")
                    .put("flow_version_id", "flow-v1").put("type", "TEXT").put("log", "hello").put("mask", 0)),
                    logs.entries.get(0));
            assertEquals("TRANSACTION", logs.entries.get(1).level());
            assertEquals("done", logs.entries.get(1).json().getString("log"));
        }
    }

    @Test
    void maskedErrorWithAHintKeepsTheStackTrace() {
        try (CapturedLogs logs = new CapturedLogs()) {
            CouplerLogger.getLogger(CouplerLoggerTest.class).errorHintMasked("req-3", "node-3", "flow-v1", "pay",
                    MessageType.TEXT, "card declined", "payment failed", new IllegalStateException("gateway down"));

            JsonObject record = logs.entries.get(0).json();
            assertEquals("card declined", record.getString("hint"));
            // The masked variant sets mask 1 and keeps both the hint and the exception's stack
            // trace, which starts with the exception's class and message.
            assertEquals(1, record.getInteger("mask"));
            assertTrue(record.getString("stacktrace").startsWith("java.lang.IllegalStateException: gateway down"));
        }
    }
}
