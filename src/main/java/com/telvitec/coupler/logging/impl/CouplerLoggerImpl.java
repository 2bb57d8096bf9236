/*
 * Turns each logging call into a Vert.x JsonObject record and hands it to one of two Log4j
 * loggers. Severity calls from trace to fatal go to the application logger. The transaction calls
 * and the one-argument flowEntry and flowExit calls go to the transaction logger at a custom
 * TRANSACTION level. Each public method only picks a level, a mask value and, where needed, a
 * fixed text, then delegates to a private builder overload. The builders fill a shared key set:
 * request id, method, node id, flow version id, type, log and mask, plus hint, stacktrace or
 * metadata when given. The only instance state is the two final loggers set in the constructor.
 */
package com.telvitec.coupler.logging.impl;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.logging.LogType;
import com.telvitec.coupler.logging.MaskType;
import com.telvitec.coupler.logging.MessageType;

import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every record carries the mask as the ordinal of MaskType rather than its name. The numbers
 * written therefore depend on the declaration order of that enum's constants, and reordering them
 * changes the values in existing and future log output.
 */
public class CouplerLoggerImpl implements CouplerLogger {
  /**
   * Header names read from event bus messages. The request id is read from the request_id header
   * but written under the requestId key, while the flow version id uses flow_version_id both as
   * header name and as record key.
   */
  private static final String REQUEST_HEADER_REQUEST_ID = "request_id";
  private static final String REQUEST_HEADER_NODE_ID = "node_id";
  private static final String REQUEST_ID = "requestId";
  private static final String NODE_ID = "nodeId";
  private static final String FLOW_VERSION_ID = "flow_version_id";
  private static final String NODE_LABEL = "nodeLabel";
  private static final String LOG_TYPE = "logType";
  /**
   * Fallback header for the node id, consulted only when the message has no node_id header.
   */
  private static final String NEXT_NODE = "nextNode";
  /**
   * The written key is method. The event-based builders fill it with the event bus address, and
   * the string-based transaction builder fills it with the event name.
   */
  private static final String METHOD_NAME = "method";
  private static final String TYPE = "type";
  private static final String LOG = "log";
  private static final String MASK = "mask";
  private static final String HINT = "hint";
  private static final String STACKTRACE = "stacktrace";
  private static final String METADATA = "metadata";
  /**
   * Log4j orders levels by intLevel, and a smaller number means more severe. At 95 this level sits
   * just above FATAL (100), so any logger configured to pass FATAL also passes TRANSACTION
   * records. Level.forName returns the already registered level of that name if there is one.
   */
  private final static Level TRANSACTION = Level.forName("TRANSACTION", 95);
  /**
   * Receives every record from the severity methods and from the detailed flowEntry and flowExit
   * overloads.
   */
  private final Logger appLogger;
  /**
   * Used only through log(TRANSACTION, ...). No other level is ever written to it.
   */
  private final Logger transactionLogger;

  /**
   * Package-private. This form binds two separately named loggers, so Log4j configuration can give
   * application and transaction records their own levels and appenders.
   */
  CouplerLoggerImpl() {
    appLogger = LogManager.getLogger("ApplicationLogger");
    transactionLogger = LogManager.getLogger("TransactionLogger");
  }

  /**
   * Both fields get the same logger, named after the class. Transaction records then land beside
   * application records and differ only by their TRANSACTION level.
   */
  CouplerLoggerImpl(Class<?> clazz) {
    appLogger = LogManager.getLogger(clazz);
    transactionLogger = LogManager.getLogger(clazz);
  }

  /**
   * Core builder for calls that pass ids as strings. A null method name becomes an empty string,
   * and a null hint leaves the hint key out. maskType must not be null because its ordinal is
   * read. Example: infoMasked("r1", "n2", "f3", TEXT, "hi") gives requestId r1, method "", nodeId
   * n2, flow_version_id f3, type TEXT, log hi and mask MASKED.ordinal(), with no hint key.
   */
  private JsonObject getJsonMessage(String requestId, String nodeId, String flowVersionId, String methodName,
                                    MessageType type, Object message, MaskType maskType, String hint) {
    if (hint != null) {
      return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName == null ? "" : methodName).put(NODE_ID, nodeId)
        .put(FLOW_VERSION_ID, flowVersionId).put(TYPE, type).put(LOG, message).put(MASK, maskType.ordinal()).put(HINT,
          hint);
    }
    return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName == null ? "" : methodName).put(NODE_ID, nodeId)
      .put(FLOW_VERSION_ID, flowVersionId).put(TYPE, type).put(LOG, message).put(MASK, maskType.ordinal());
  }

  /**
   * Builder for calls that also label the node and its log type. It always writes the UNMASKED
   * ordinal and never adds a hint or stacktrace key. The method name gets the same empty-string
   * default as the core builder.
   */
  private JsonObject getJsonMessage(String requestId, String nodeId, String flowVersionId, String methodName,
                                    String nodeLabel, LogType logType, MessageType type, Object message) {
    return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName == null ? "" : methodName).put(NODE_ID, nodeId)
      .put(FLOW_VERSION_ID, flowVersionId)
      .put(NODE_LABEL, nodeLabel).put(LOG_TYPE, logType).put(TYPE, type).put(LOG, message).put(MASK, MaskType.UNMASKED.ordinal());
  }

  /**
   * Like the hint builder above, but it adds a stacktrace key and no hint key; the hint variants
   * add theirs to the result. A null throwable yields an empty stacktrace rather than a missing key.
   */
  private JsonObject getJsonMessage(String requestId, String nodeId, String flowVersionId, String methodName,
                                    MessageType type, Object message, Throwable t, MaskType maskType) {
    // getStacktrace runs while the record is built. The trace text is therefore rendered before
    // Log4j decides whether the level is enabled.
    return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName == null ? "" : methodName).put(NODE_ID, nodeId)
      .put(FLOW_VERSION_ID, flowVersionId).put(TYPE, type).put(LOG, message).put(MASK, maskType.ordinal()).put(STACKTRACE
        , getStacktrace(t));
  }

  /**
   * Builder for event bus calls. The request and flow version ids come from the message headers,
   * and hint and metadata keys are added only when non-null. A missing header gives null from
   * headers().get, so that key is written with a null value rather than left out.
   */
  private JsonObject getJsonMessage(Message<Object> event, MessageType type, Object message,
                                    MaskType maskType, String hint, JsonObject metadata) {
    String nodeId = null;
    JsonObject logMessage = new JsonObject();

    // node_id takes precedence over nextNode, and with neither header the node id stays null.
    // Example: headers {nextNode: B} give nodeId B, while {node_id: A, nextNode: B} give A.
    if (event.headers().contains(REQUEST_HEADER_NODE_ID)) {
      nodeId = event.headers().get(REQUEST_HEADER_NODE_ID);
    } else if (event.headers().contains(NEXT_NODE)) {
      nodeId = event.headers().get(NEXT_NODE);
    }

    // The address the message was sent to stands in for the method name, so event-based records
    // never have an empty method.
    logMessage.put(REQUEST_ID, event.headers().get(REQUEST_HEADER_REQUEST_ID)).put(METHOD_NAME, event.address()).put(NODE_ID, nodeId)
      .put(FLOW_VERSION_ID, event.headers().get(FLOW_VERSION_ID)).put(TYPE, type).put(LOG, message).put(MASK,
        maskType.ordinal());

    if (hint != null) {
      logMessage.put(HINT, hint);
    }

    // Metadata is nested as its own JSON object under the metadata key, separate from the log
    // payload.
    if (metadata != null) {
      logMessage.put(METADATA, metadata);
    }

    return logMessage;

  }

  /**
   * Event builder for calls that carry a throwable. It uses the same header lookup as above and
   * always adds a stacktrace key, which is empty text when t is null. The hint key is added only
   * when hint is non-null.
   */
  private JsonObject getJsonMessage(Message<Object> event, MessageType type, Object message, Throwable t,
                                    MaskType maskType, String hint) {
    String nodeId = null;
    if (event.headers().contains(REQUEST_HEADER_NODE_ID)) {
      nodeId = event.headers().get(REQUEST_HEADER_NODE_ID);
    } else if (event.headers().contains(NEXT_NODE)) {
      nodeId = event.headers().get(NEXT_NODE);
    }

    if (hint != null) {
      return new JsonObject().put(REQUEST_ID, event.headers().get(REQUEST_HEADER_REQUEST_ID)).put(METHOD_NAME, event.address())
        .put(NODE_ID, nodeId).put(FLOW_VERSION_ID, event.headers().get(FLOW_VERSION_ID)).put(TYPE, type).put(HINT, hint)
        .put(LOG, message).put(MASK, maskType.ordinal()).put(STACKTRACE, getStacktrace(t));
    }

    return new JsonObject().put(REQUEST_ID, event.headers().get(REQUEST_HEADER_REQUEST_ID)).put(METHOD_NAME, event.address())
      .put(NODE_ID, nodeId).put(FLOW_VERSION_ID, event.headers().get(FLOW_VERSION_ID)).put(TYPE, type).put(LOG, message)
      .put(MASK, maskType.ordinal()).put(STACKTRACE, getStacktrace(t));
  }

  /**
   * Builder for calls with no request context. It writes only method, type, log, mask and an
   * optional hint, with no request, node or flow version keys. A null method name becomes an empty
   * string.
   */
  private JsonObject getJsonMessage(String methodName, MessageType type, Object message, MaskType maskType, String hint) {
    if (hint != null) {
      return new JsonObject().put(METHOD_NAME, methodName == null ? "" : methodName).put(TYPE, type).put(LOG, message)
        .put(MASK, maskType.ordinal()).put(HINT, hint);
    }
    return new JsonObject().put(METHOD_NAME, methodName == null ? "" : methodName).put(TYPE, type).put(LOG, message)
      .put(MASK, maskType.ordinal());
  }

  /**
   * The builder above plus a stacktrace key. Its argument order puts maskType before the
   * throwable, the reverse of the id-based throwable builder, so check positions when calling it.
   */
  private JsonObject getJsonMessage(String methodName, MessageType type, Object message, MaskType maskType, Throwable t,
                                    String hint) {
    if (hint != null) {
      return new JsonObject().put(METHOD_NAME, methodName == null ? "" : methodName).put(TYPE, type).put(LOG, message)
        .put(MASK, maskType.ordinal())
        .put(STACKTRACE, getStacktrace(t)).put(HINT, hint);
    }
    return new JsonObject().put(METHOD_NAME, methodName == null ? "" : methodName).put(TYPE, type).put(LOG, message)
      .put(MASK, maskType.ordinal())
      .put(STACKTRACE, getStacktrace(t));
  }

  /**
   * Minimal record for catching: only the method name and the rendered stacktrace, with no type,
   * log or mask key. Unlike most builders it passes the method name through as given, so a null
   * stays null.
   */
  private JsonObject getJsonMessage(String methodName, Throwable t) {
    return new JsonObject().put(METHOD_NAME, methodName).put(STACKTRACE, getStacktrace(t));
  }

  /**
   * Uses the event body itself as the log payload and always types it JSON, whatever class the
   * body has. Ids and method come from the headers and address as in the other event builders.
   */
  private JsonObject getJsonMessage(Message<Object> event, MaskType maskType) {
    String nodeId = null;
    if (event.headers().contains(REQUEST_HEADER_NODE_ID)) {
      nodeId = event.headers().get(REQUEST_HEADER_NODE_ID);
    } else if (event.headers().contains(NEXT_NODE)) {
      nodeId = event.headers().get(NEXT_NODE);
    }

    return new JsonObject().put(REQUEST_ID, event.headers().get(REQUEST_HEADER_REQUEST_ID)).put(METHOD_NAME, event.address())
      .put(NODE_ID, nodeId)
      .put(FLOW_VERSION_ID, event.headers().get(FLOW_VERSION_ID)).put(TYPE, MessageType.JSON).put(LOG, event.body())
      .put(MASK, maskType.ordinal());
  }

  /**
   * Renders the full text that printStackTrace writes, causes included, into a string. A null
   * throwable gives an empty string, so callers can always put the stacktrace key.
   */
  private String getStacktrace(Throwable throwable) {
    if (throwable != null) {
      StringWriter writer = new StringWriter();
      // The PrintWriter wraps an in-memory StringWriter, so the trace goes into the returned
      // string and not to standard error.
      throwable.printStackTrace(new PrintWriter(writer));
      return writer.toString();
    }
    return "";
  }

  /**
   * Text transaction record used by transaction(requestId, message): request id, TEXT type, the
   * message and the UNMASKED ordinal, with no method, node or flow version keys.
   */
  private JsonObject getJsonMessage(String requestId, String message) {
    return new JsonObject().put(REQUEST_ID, requestId).put(TYPE, MessageType.TEXT).put(LOG, message).put(MASK,
      MaskType.UNMASKED.ordinal());
  }

  /**
   * Transaction record for entry and exit events. The fixed text goes under log with type TEXT,
   * and ids come from the message headers using the same node id lookup as the other event
   * builders.
   */
  private JsonObject getTransactionLogFromEvent(Message<Object> event, String message, JsonObject metadata,
                                                MaskType maskType) {
    String nodeId = null;
    if (event.headers().contains(REQUEST_HEADER_NODE_ID)) {
      nodeId = event.headers().get(REQUEST_HEADER_NODE_ID);
    } else if (event.headers().contains(NEXT_NODE)) {
      nodeId = event.headers().get(NEXT_NODE);
    }
    // With metadata the record gets a metadata key beside the text. Without metadata no metadata
    // key is written.
    if (metadata != null) {
      return new JsonObject().put(REQUEST_ID, event.headers().get(REQUEST_HEADER_REQUEST_ID)).put(METHOD_NAME, event.address())
        .put(TYPE, MessageType.TEXT).put(
          NODE_ID, nodeId).put(FLOW_VERSION_ID, event.headers().get(FLOW_VERSION_ID)).put(LOG, message)
        .put(METADATA, metadata).put(MASK, maskType.ordinal());
    }
    return new JsonObject().put(REQUEST_ID, event.headers().get(REQUEST_HEADER_REQUEST_ID)).put(METHOD_NAME, event.address())
      .put(TYPE, MessageType.TEXT).put(
        NODE_ID, nodeId).put(FLOW_VERSION_ID, event.headers().get(FLOW_VERSION_ID)).put(LOG, message).put(MASK,
        MaskType.UNMASKED.ordinal());
  }

  /**
   * Minimal record with request id, log and the UNMASKED ordinal, and no type or method key.
   * info(requestId, message) and the one-argument flowEntry and flowExit use it, with no hint.
   */
  private JsonObject getJsonMessage(String requestId, Object message, String hint) {
    if (hint != null) {
      return new JsonObject().put(REQUEST_ID, requestId).put(LOG, message).put(MASK, MaskType.UNMASKED.ordinal())
        .put(HINT, hint);
    }
    return new JsonObject().put(REQUEST_ID, requestId).put(LOG, message).put(MASK, MaskType.UNMASKED.ordinal());
  }

  /**
   * Used by traceHint(requestId, methodName, hint, message). It adds the method name as given, so
   * a null stays null, and writes no type key.
   */
  private JsonObject getJsonMessage(String requestId, String methodName, Object message, String hint) {
    if (hint != null) {
      return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName).put(LOG, message).put(MASK,
        MaskType.UNMASKED.ordinal())
        .put(HINT, hint);
    }
    return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName).put(LOG, message).put(MASK,
      MaskType.UNMASKED.ordinal());
  }

  /**
   * Here the hint comes before the message, the reverse of most builders. Callers without a hint
   * pass null in the fourth position. The method name is not defaulted, and a null hint leaves the
   * hint key out.
   */
  private JsonObject getJsonMessage(String requestId, String methodName, MessageType messageType, String hint,
                                    Object message) {
    if (hint != null) {
      return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName).put(TYPE, messageType).put(MASK,
        MaskType.UNMASKED.ordinal()).put(HINT, hint)
        .put(LOG, message);
    }
    return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName).put(TYPE, messageType).put(MASK,
      MaskType.UNMASKED.ordinal()).put(LOG, message);
  }

  /**
   * Throwable form of the builder above. The stacktrace key is always written and holds empty text
   * when the throwable is null.
   */
  private JsonObject getJsonMessage(String requestId, String methodName, MessageType messageType, String hint,
                                    Object message, Throwable throwable) {
    if (hint != null) {
      return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName).put(TYPE, messageType).put(MASK,
        MaskType.UNMASKED.ordinal()).put(HINT, hint)
        .put(LOG, message).put(STACKTRACE, getStacktrace(throwable));
    }
    return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, methodName).put(TYPE, messageType).put(MASK,
      MaskType.UNMASKED.ordinal()).put(LOG, message).put(STACKTRACE,
      getStacktrace(throwable));
  }

  /**
   * Passes no method name, so the record's method key is an empty string. The other id-based info
   * overloads differ only in hint and mask.
   */
  @Override
  public void info(String requestId, String nodeId, String flowVersionId, MessageType type,
                   Object message) {
    appLogger.info(getJsonMessage(requestId, nodeId, flowVersionId, null, type, message,
      MaskType.UNMASKED, null));
  }

  /**
   * Goes through the labelled builder, so the record carries nodeLabel and logType and is always
   * marked UNMASKED.
   */
  @Override
  public void info(String requestId, String nodeId, String flowVersionId, String methodName, String nodeLabel, LogType
    logType, MessageType type, Object message) {
    appLogger.info(getJsonMessage(requestId, nodeId, flowVersionId, methodName, nodeLabel, logType, type, message));
  }

  /**
   * A null hint here behaves exactly like info: the builder leaves the hint key out.
   */
  @Override
  public void infoHint(String requestId, String nodeId, String flowVersionId, MessageType type, String hint,
                       Object message) {
    appLogger.info(getJsonMessage(requestId, nodeId, flowVersionId, null, type, message,
      MaskType.UNMASKED, hint));
  }

  @Override
  public void infoMasked(String requestId, String nodeId, String flowVersionId, MessageType type,
                         Object message) {
    appLogger.info(getJsonMessage(requestId, nodeId, flowVersionId, null, type, message,
      MaskType.MASKED, null));
  }

  @Override
  public void infoHintMasked(String requestId, String nodeId, String flowVersionId, MessageType type, String hint,
                             Object message) {
    appLogger.info(getJsonMessage(requestId, nodeId, flowVersionId, null, type, message,
      MaskType.MASKED, hint));
  }

  /**
   * Event form: the ids come from the message headers and the method key is the message address.
   * No metadata is attached.
   */
  @Override
  public void info(Message<Object> event, MessageType type, Object message) {
    appLogger.info(getJsonMessage(event, type, message, MaskType.UNMASKED, null, null));
  }

  @Override
  public void infoHint(Message<Object> event, MessageType type, String hint, Object message) {
    appLogger.info(getJsonMessage(event, type, message, MaskType.UNMASKED, hint, null));
  }

  @Override
  public void infoMasked(Message<Object> event, MessageType type, Object message) {
    appLogger.info(getJsonMessage(event, type, message, MaskType.MASKED, null, null));
  }

  @Override
  public void infoHintMasked(Message<Object> event, MessageType type, String hint, Object message) {
    appLogger.info(getJsonMessage(event, type, message, MaskType.MASKED, hint, null));
  }

  /**
   * No request context: the record has an empty method, type TEXT, the message and the UNMASKED
   * ordinal.
   */
  @Override
  public void info(Object message) {
    appLogger.info(getJsonMessage(null, MessageType.TEXT, message, MaskType.UNMASKED, null));
  }

  @Override
  public void infoHint(String hint, Object message) {
    appLogger.info(getJsonMessage(null, MessageType.TEXT, message, MaskType.UNMASKED, hint));
  }

  /**
   * Reaches the builder whose fourth argument is the hint, so the literal null means no hint key.
   * The method name is passed through even when null.
   */
  @Override
  public void trace(String requestId, String methodName, MessageType type, Object message) {
    appLogger.trace(getJsonMessage(requestId, methodName, type, null, message));
  }

  @Override
  public void traceHint(String requestId, String methodName, MessageType type, String hint, Object message) {
    appLogger.trace(getJsonMessage(requestId, methodName, type, hint, message));
  }

  /**
   * Unlike the id-based info methods, these error overloads take a method name, which the core
   * builder turns into an empty string when null.
   */
  @Override
  public void error(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type,
                    Object message) {
    appLogger.error(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message, MaskType.UNMASKED
      , null));
  }

  @Override
  public void errorHint(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type,
                        String hint, Object message) {
    appLogger.error(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.UNMASKED, hint));
  }

  @Override
  public void errorMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type,
                          Object message) {
    appLogger.error(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.MASKED, null));
  }

  @Override
  public void errorHintMasked(String requestId, String nodeId, String flowVersionId, String methodName,
                              MessageType type, String hint, Object message) {
    appLogger.error(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.MASKED, hint));
  }

  @Override
  public void error(Message<Object> event, MessageType type, Object message) {
    appLogger.error(getJsonMessage(event, type, message, MaskType.UNMASKED, null, null));
  }

  @Override
  public void errorHint(Message<Object> event, MessageType type, String hint, Object message) {
    appLogger.error(getJsonMessage(event, type, message, MaskType.UNMASKED, hint, null));
  }

  @Override
  public void errorMasked(Message<Object> event, MessageType type, Object message) {
    appLogger.error(getJsonMessage(event, type, message, MaskType.MASKED, null, null));
  }

  @Override
  public void errorHintMasked(Message<Object> event, MessageType type, String hint, Object message) {
    appLogger.error(getJsonMessage(event, type, message, MaskType.MASKED, hint, null));
  }

  /**
   * Context-free error record. There is no request id, so it can only be matched to a request
   * through the message text.
   */
  @Override
  public void error(String methodName, Object message) {
    appLogger.error(getJsonMessage(methodName, MessageType.TEXT, message, MaskType.UNMASKED, null));
  }

  @Override
  public void errorHint(String methodName, String hint, Object message) {
    appLogger.error(getJsonMessage(methodName, MessageType.TEXT, message, MaskType.UNMASKED, hint));
  }

  /**
   * The stacktrace key is always present. A null t gives an empty string rather than a missing
   * key.
   */
  @Override
  public void error(String methodName, Object message, Throwable t) {
    appLogger.error(getJsonMessage(methodName, MessageType.TEXT, message, MaskType.UNMASKED, t, null));
  }

  @Override
  public void errorHint(String methodName, String hint, Object message, Throwable t) {
    appLogger.error(getJsonMessage(methodName, MessageType.TEXT, message, MaskType.UNMASKED, t, hint));
  }

  /**
   * Same builder as trace(requestId, methodName, type, message), only at error level. It has no
   * node or flow version keys.
   */
  @Override
  public void error(String requestId, String methodName, MessageType type, Object message) {
    appLogger.error(getJsonMessage(requestId, methodName, type, null, message));
  }

  @Override
  public void error(String requestId, String methodName, MessageType type, Object message, Throwable t) {
    appLogger.error(getJsonMessage(requestId, methodName, type, null, message, t));
  }

  /**
   * Passes null for node, flow version and method. The builder turns the method into an empty
   * string, while nodeId and flow_version_id are written with null values.
   */
  @Override
  public void error(String requestId, String errorMessage, Throwable t) {
    appLogger.error(getJsonMessage(requestId, null, null, null, MessageType.TEXT, errorMessage, t,
      MaskType.UNMASKED));
  }

  @Override
  public void errorHint(String requestId, String methodName, MessageType type, String hint, Object message) {
    appLogger.error(getJsonMessage(requestId, methodName, type, hint, message));
  }

  /**
   * Logs only the method name and stacktrace, with no message text. A null t gives an empty
   * stacktrace, which leaves a record with just the method.
   */
  @Override
  public void catching(String methodName, Throwable t) {
    appLogger.error(getJsonMessage(methodName,t));
  }


  @Override
  public void error(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type,
                    String message, Throwable t) {
    appLogger.error(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      t, MaskType.UNMASKED));
  }

  @Override
  public void error(String requestId, String nodeId, String flowVersionId, String methodName, String nodeLabel,
                    LogType logType, MessageType type, Object message) {
    appLogger.error(getJsonMessage(requestId, nodeId, flowVersionId, methodName, nodeLabel, logType, type, message));
  }

  /**
   * The id-based throwable builder has no hint parameter, so the hint is put onto the finished
   * record afterwards. Because of that the hint key is written even when hint is null, holding a
   * null value, unlike the builders that skip it.
   */
  @Override
  public void errorHint(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type,
                        String hint, String message, Throwable t) {
    appLogger.error(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      t, MaskType.UNMASKED).put(HINT, hint));
  }

  @Override
  public void errorMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type,
                          String message, Throwable t) {
    appLogger.error(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      t, MaskType.MASKED));
  }

  @Override
  public void errorHintMasked(String requestId, String nodeId, String flowVersionId, String methodName,
                              MessageType type, String hint, String message, Throwable t) {
    // Same late hint insertion as errorHint above, with the MASKED ordinal instead.
    appLogger.error(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      t, MaskType.MASKED).put(HINT, hint));
  }

  /**
   * Event-based error with a throwable. The event throwable builder adds the hint key only when a
   * hint is given.
   */
  @Override
  public void error(Message<Object> event, MessageType type, Object message, Throwable t) {
    appLogger.error(getJsonMessage(event, type, message, t, MaskType.UNMASKED, null));
  }

  @Override
  public void errorHint(Message<Object> event, MessageType type, String hint, String message, Throwable t) {
    appLogger.error(getJsonMessage(event, type, message, t, MaskType.UNMASKED, hint));
  }

  @Override
  public void errorMasked(Message<Object> event, MessageType type, String message, Throwable t) {
    appLogger.error(getJsonMessage(event, type, message, t, MaskType.MASKED, null));
  }

  @Override
  public void errorHintMasked(Message<Object> event, MessageType type, String hint, String message, Throwable t) {
    appLogger.error(getJsonMessage(event, type, message, t, MaskType.MASKED, hint));
  }

  /**
   * Fatal records use the same event builders as the error methods. Only the Log4j level differs.
   */
  @Override
  public void fatal(Message<Object> event, MessageType type, Object message) {
    appLogger.fatal(getJsonMessage(event, type, message, MaskType.UNMASKED, null, null));
  }

  @Override
  public void fatalHint(Message<Object> event, MessageType type, String hint, String message) {
    appLogger.fatal(getJsonMessage(event, type, message, MaskType.UNMASKED, hint, null));
  }

  @Override
  public void fatalMasked(Message<Object> event, MessageType type, String message) {
    appLogger.fatal(getJsonMessage(event, type, message, MaskType.MASKED, null, null));
  }

  @Override
  public void fatalHintMasked(Message<Object> event, MessageType type, String hint, String message) {
    appLogger.fatal(getJsonMessage(event, type, message, MaskType.MASKED, hint, null));
  }

  /**
   * With a throwable the stacktrace is rendered even when t is null, giving an empty string.
   */
  @Override
  public void fatal(Message<Object> event, MessageType type, Object message, Throwable t) {
    appLogger.fatal(getJsonMessage(event, type, message, t, MaskType.UNMASKED, null));
  }

  @Override
  public void fatalHint(Message<Object> event, MessageType type, String hint, String message, Throwable t) {
    appLogger.fatal(getJsonMessage(event, type, message, t, MaskType.UNMASKED, hint));
  }

  @Override
  public void fatalMasked(Message<Object> event, MessageType type, String message, Throwable t) {
    appLogger.fatal(getJsonMessage(event, type, message, t, MaskType.MASKED, null));
  }

  @Override
  public void fatalHintMasked(Message<Object> event, MessageType type, String hint, String message, Throwable t) {
    appLogger.fatal(getJsonMessage(event, type, message, t, MaskType.MASKED, hint));
  }

  /**
   * Writes request id, the fixed text FLOW ENTRY and the UNMASKED ordinal to the transaction
   * logger at TRANSACTION level. There is no type or method key.
   */
  @Override
  public void flowEntry(String requestId) {
    transactionLogger.log(TRANSACTION, getJsonMessage(requestId, "FLOW ENTRY", null));
  }

  /**
   * Despite the shared name, this overload logs to the application logger at info level, not the
   * transaction logger, and always marks the record MASKED.
   */
  @Override
  public void flowEntry(String requestId, String nodeId, String flowVersionId, String methodName, MessageType
    type, Object message) {
    appLogger.info(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.MASKED, null));
  }

  /**
   * Counterpart of flowEntry(requestId) with the fixed text FLOW EXIT, also on the transaction
   * logger.
   */
  @Override
  public void flowExit(String requestId) {
    transactionLogger.log(TRANSACTION, getJsonMessage(requestId, "FLOW EXIT", null));
  }

  /**
   * Like the detailed flowEntry, this goes to the application logger at info level and is always
   * MASKED.
   */
  @Override
  public void flowExit(String requestId, String nodeId, String flowVersionId, String methodName, MessageType
    type, Object message) {
    appLogger.info(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.MASKED, null));
  }

  /**
   * The record holds only request id, log and mask, with no type or method key.
   */
  @Override
  public void info(String requestId, Object message) {
    appLogger.info(getJsonMessage(requestId, message, null));
  }

  /**
   * A null method name becomes an empty string. The Masked and Hint overloads below change only
   * the mask ordinal and the optional hint key.
   */
  @Override
  public void debug(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type,
                    Object message) {
    appLogger.debug(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.UNMASKED, null));
  }

  @Override
  public void debug(String requestId, String nodeId, String flowVersionId, String methodName, String nodeLabel,
                    LogType logType, MessageType type, Object message) {
    appLogger.debug(getJsonMessage(requestId, nodeId, flowVersionId, methodName, nodeLabel, logType, type,
      message));
  }

  @Override
  public void debugHint(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type
    , String hint, Object message) {
    appLogger.debug(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.UNMASKED, hint));
  }

  @Override
  public void debugMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type,
                          Object message) {
    appLogger.debug(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.MASKED, null));
  }

  @Override
  public void debugHintMasked(String requestId, String nodeId, String flowVersionId, String methodName,
                              MessageType type, String hint, Object message) {
    appLogger.debug(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.MASKED, hint));
  }

  /**
   * Debug records for events follow the same path as info, ids from the headers and address as
   * method, only at Log4j debug level.
   */
  @Override
  public void debug(Message<Object> event, MessageType type, Object message) {
    appLogger.debug(getJsonMessage(event, type, message, MaskType.UNMASKED, null, null));
  }

  /**
   * Metadata is attached under its own key only when non-null. Passing null gives the same record
   * as debug(event, type, message).
   */
  @Override
  public void debug(Message<Object> event, MessageType type, JsonObject metadata, Object message) {
    appLogger.debug(getJsonMessage(event, type, message, MaskType.UNMASKED, null, metadata));
  }

  @Override
  public void debugHint(Message<Object> event, MessageType type, String hint, Object message) {
    appLogger.debug(getJsonMessage(event, type, message, MaskType.UNMASKED, hint, null));
  }

  @Override
  public void debugHint(Message<Object> event, MessageType type, String hint, JsonObject metadata, Object message) {
    appLogger.debug(getJsonMessage(event, type, message, MaskType.UNMASKED, hint, metadata));
  }

  @Override
  public void debugMasked(Message<Object> event, MessageType type, Object message) {
    appLogger.debug(getJsonMessage(event, type, message, MaskType.MASKED, null, null));
  }

  @Override
  public void debugMasked(Message<Object> event, MessageType type, JsonObject metadata, Object message) {
    appLogger.debug(getJsonMessage(event, type, message, MaskType.MASKED, null, metadata));
  }


  @Override
  public void debugHintMasked(Message<Object> event, MessageType type, String hint, Object message) {
    appLogger.debug(getJsonMessage(event, type, message, MaskType.MASKED, hint, null));
  }

  @Override
  public void debugHintMasked(Message<Object> event, MessageType type, String hint, JsonObject metadata, Object
    message) {
    appLogger.debug(getJsonMessage(event, type, message, MaskType.MASKED, hint, metadata));
  }

  /**
   * Logs the event body itself as the payload, typed JSON and marked MASKED, with no separate
   * message argument.
   */
  @Override
  public void debugMasked(Message<Object> event) {
    appLogger.debug(getJsonMessage(event, MaskType.MASKED));
  }

  /**
   * No request context, so the record has method, TEXT type, message and mask only.
   */
  @Override
  public void debug(String methodName, Object message) {
    appLogger.debug(getJsonMessage(methodName, MessageType.TEXT, message, MaskType.UNMASKED, null));
  }

  @Override
  public void debug(String requestId, String methodName, MessageType type, Object message) {
    appLogger.debug(getJsonMessage(requestId, methodName, type, null, message));
  }

  /**
   * Records the literal text entry as a TEXT log with no hint. debugExit mirrors it with exit. The
   * method name is kept as given.
   */
  @Override
  public void debugEntry(String requestId, String methodName) {
    appLogger.debug(getJsonMessage(requestId, methodName, MessageType.TEXT, null, "entry"));
  }

  @Override
  public void debugExit(String requestId, String methodName) {
    appLogger.debug(getJsonMessage(requestId, methodName, MessageType.TEXT, null, "exit"));
  }

  @Override
  public void debugHint(String requestId, String methodName, MessageType type, String hint, Object message) {
    appLogger.debug(getJsonMessage(requestId, methodName, type, hint, message));
  }

  @Override
  public void debugHint(String methodName, String hint, Object message) {
    appLogger.debug(getJsonMessage(methodName, MessageType.TEXT, message, MaskType.UNMASKED, hint));
  }

  @Override
  public void trace(String requestId, String nodeId, String flowVersionId, String methodName, MessageType type,
                    Object message) {
    appLogger.trace(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.UNMASKED, null));
  }

  /**
   * Goes through the labelled builder, so the mask is always UNMASKED.
   */
  @Override
  public void trace(String requestId, String nodeId, String flowVersionId, String methodName, String nodeLabel,
                    LogType logType, MessageType type, Object message) {
    appLogger.trace(getJsonMessage(requestId, nodeId, flowVersionId, methodName, nodeLabel, logType, type, message));
  }

  @Override
  public void traceHint(String requestId, String nodeId, String flowVersionId, String methodName, MessageType
    type, String hint, Object message) {
    appLogger.trace(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.UNMASKED, hint));
  }

  @Override
  public void traceMasked(String requestId, String nodeId, String flowVersionId, String methodName, MessageType
    type, Object message) {
    appLogger.trace(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.MASKED, null));
  }

  @Override
  public void traceHintMasked(String requestId, String nodeId, String flowVersionId, String methodName,
                              MessageType type, String hint, Object message) {
    appLogger.trace(getJsonMessage(requestId, nodeId, flowVersionId, methodName, type, message,
      MaskType.MASKED, hint));
  }

  /**
   * Event-based trace follows the same builder as info and debug. The record is built before Log4j
   * checks whether trace is enabled.
   */
  @Override
  public void trace(Message<Object> event, MessageType type, Object message) {
    appLogger.trace(getJsonMessage(event, type, message, MaskType.UNMASKED, null, null));
  }

  @Override
  public void traceHint(Message<Object> event, MessageType type, String hint, Object message) {
    appLogger.trace(getJsonMessage(event, type, message, MaskType.UNMASKED, hint, null));
  }

  @Override
  public void traceMasked(Message<Object> event, MessageType type, Object message) {
    appLogger.trace(getJsonMessage(event, type, message, MaskType.MASKED, null, null));
  }

  @Override
  public void traceHintMasked(Message<Object> event, MessageType type, String hint, Object message) {
    appLogger.trace(getJsonMessage(event, type, message, MaskType.MASKED, hint, null));
  }

  @Override
  public void trace(String methodName, Object message) {
    appLogger.trace(getJsonMessage(methodName, MessageType.TEXT, message, MaskType.UNMASKED, null));
  }

  /**
   * The parameter order here is (methodName, message, hint), the reverse of debugHint(methodName,
   * hint, message). Both reach the same context-free builder.
   */
  @Override
  public void traceHint(String methodName, Object message, String hint) {
    appLogger.trace(getJsonMessage(methodName, MessageType.TEXT, message, MaskType.UNMASKED, hint));
  }

  /**
   * The context-free builder has no request id parameter, so the id is put onto its result
   * afterwards. A null method name still becomes an empty string.
   */
  @Override
  public void trace(String requestId, String methodName, Object message) {
    appLogger.trace(getJsonMessage(methodName, MessageType.TEXT, message, MaskType.UNMASKED, null)
      .put(REQUEST_ID, requestId));
  }

  /**
   * Uses the builder that keeps the method name as given and writes no type key.
   */
  @Override
  public void traceHint(String requestId, String methodName, String hint, Object message) {
    appLogger.trace(getJsonMessage(requestId, methodName, message, hint));
  }


  /**
   * Writes the fixed text Received Event, with ids from the event headers and the address as
   * method, to the transaction logger. Without metadata no metadata key is written.
   */
  @Override
  public void transactionEntry(Message<Object> event) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(event, "Received Event", null, MaskType.UNMASKED));
  }

  @Override
  public void transactionEntry(Message<Object> event, JsonObject metadata) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(event, "Received Event", metadata,
      MaskType.UNMASKED));
  }

  /**
   * Adds the given metadata beside the Received Event text under its own key.
   */
  @Override
  public void transactionEntryMasked(Message<Object> event, JsonObject metadata) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(event, "Received Event", metadata,
      MaskType.MASKED));
  }

  /**
   * Exit counterpart of transactionEntry, with the fixed text Responding to Event.
   */
  @Override
  public void transactionExit(Message<Object> event) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(event, "Responding to Event", null,
      MaskType.UNMASKED));
  }

  @Override
  public void transactionExit(Message<Object> event, JsonObject metadata) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(event, "Responding to Event", metadata,
      MaskType.UNMASKED));
  }

  @Override
  public void transactionExitMasked(Message<Object> event, JsonObject metadata) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(event, "Responding to Event", metadata,
      MaskType.MASKED));
  }

  /**
   * Here the metadata is the payload itself: it goes under log with type JSON, not under a
   * separate metadata key.
   */
  @Override
  public void transaction(Message<Object> event, JsonObject metadata) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(event, metadata, MaskType.UNMASKED));
  }

  /**
   * Uses the same header lookup as the other event builders. The metadata becomes the log value,
   * so a null metadata is written as a null log.
   */
  private JsonObject getTransactionLogFromEvent(Message<Object> event, JsonObject metadata, MaskType maskType) {
    String nodeId = null;

    if (event.headers().contains(REQUEST_HEADER_NODE_ID)) {
      nodeId = event.headers().get(REQUEST_HEADER_NODE_ID);
    } else if (event.headers().contains(NEXT_NODE)) {
      nodeId = event.headers().get(NEXT_NODE);
    }

    return new JsonObject().put(REQUEST_ID, event.headers().get(REQUEST_HEADER_REQUEST_ID)).put(METHOD_NAME,
      event.address()).put(TYPE, MessageType.JSON)
      .put(NODE_ID, nodeId).put(FLOW_VERSION_ID, event.headers().get(FLOW_VERSION_ID)).put(LOG, metadata).put(MASK,
        maskType.ordinal());
  }

  @Override
  public void transactionMasked(Message<Object> event, JsonObject metadata) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(event, metadata, MaskType.MASKED));
  }

  /**
   * The event name stands in the method key, and the metadata is the JSON payload under log.
   */
  @Override
  public void transaction(String requestId, String eventName, JsonObject metadata) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(requestId, eventName, metadata,
      MaskType.UNMASKED));
  }

  /**
   * Only a request id is supplied, so no node or flow version keys are written.
   */
  private JsonObject getTransactionLogFromEvent(String requestId, String eventName, JsonObject metadata,
                                                MaskType maskType) {
    return new JsonObject().put(REQUEST_ID, requestId).put(METHOD_NAME, eventName).put(TYPE, MessageType.JSON)
      .put(LOG, metadata).put(MASK, maskType.ordinal());
  }

  @Override
  public void transactionMasked(String requestId, String eventName, JsonObject metadata) {
    transactionLogger.log(TRANSACTION, getTransactionLogFromEvent(requestId, eventName, metadata, MaskType.MASKED));
  }

  /**
   * Text-only transaction record at TRANSACTION level, built by the two-argument builder.
   */
  @Override
  public void transaction(String requestId, String message) {
    transactionLogger.log(TRANSACTION, getJsonMessage(requestId, message));
  }

  /**
   * The warn methods mirror the event-based error set at Log4j warn level. A hint key appears only
   * when a hint is given.
   */
  @Override
  public void warn(Message<Object> event, MessageType type, Object message) {
    appLogger.warn(getJsonMessage(event, type, message, MaskType.UNMASKED, null, null));
  }

  @Override
  public void warnHint(Message<Object> event, MessageType type, String hint, String message) {
    appLogger.warn(getJsonMessage(event, type, message, MaskType.UNMASKED, hint, null));
  }

  @Override
  public void warnMasked(Message<Object> event, MessageType type, String message) {
    appLogger.warn(getJsonMessage(event, type, message, MaskType.MASKED, null, null));
  }

  @Override
  public void warnHintMasked(Message<Object> event, MessageType type, String hint, String message) {
    appLogger.warn(getJsonMessage(event, type, message, MaskType.MASKED, hint, null));
  }

  /**
   * With a throwable the stacktrace key is always present, holding empty text when t is null.
   */
  @Override
  public void warn(Message<Object> event, MessageType type, Object message, Throwable t) {
    appLogger.warn(getJsonMessage(event, type, message, t, MaskType.UNMASKED, null));
  }

  @Override
  public void warnHint(Message<Object> event, MessageType type, String hint, String message, Throwable t) {
    appLogger.warn(getJsonMessage(event, type, message, t, MaskType.UNMASKED, hint));
  }

  @Override
  public void warnMasked(Message<Object> event, MessageType type, String message, Throwable t) {
    appLogger.warn(getJsonMessage(event, type, message, t, MaskType.MASKED, null));
  }

  @Override
  public void warnHintMasked(Message<Object> event, MessageType type, String hint, String message, Throwable t) {
    appLogger.warn(getJsonMessage(event, type, message, t, MaskType.MASKED, hint));
  }
}
