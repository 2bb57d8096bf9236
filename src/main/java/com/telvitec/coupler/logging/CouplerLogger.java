/*
 * Declares the logging contract for the coupler, whose implementation comes from a factory that
 * Vert.x ServiceHelper locates once, when the interface is first initialized. Callers get an
 * instance from the static getLogger methods. They then pick an overload by how the record is
 * keyed: a method name alone, a request id, a request id with node and flow version ids, or an
 * event bus message. Variants named Hint take an extra hint string, Masked variants repeat the
 * shapes of their plain forms, and MessageType states the payload's format.
 */
package com.telvitec.coupler.logging;

import com.telvitec.coupler.logging.spi.CouplerLoggerFactory;

import io.vertx.core.ServiceHelper;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

public interface CouplerLogger {

  /**
   * Interface fields are implicitly public, static and final, so this factory is resolved once and
   * shared by every caller. ServiceHelper finds it through the Java service loader and fails when
   * no implementation is registered. That failure surfaces when CouplerLogger is first
   * initialized, and so in any class that holds a static logger.
   */
  CouplerLoggerFactory factory = ServiceHelper.loadFactory(CouplerLoggerFactory.class);

  /**
   * Delegates to the shared factory with no class; whether the logger returned is new or shared is
   * up to the factory.
   */
  static CouplerLogger getLogger() {
    return factory.getLogger();
  }  
  /**
   * Class-keyed variant; FlowLogger calls it from a static field initializer, so it runs once when
   * that class is initialized.
   */
  static CouplerLogger getLogger(Class<?> clazz) {
    return factory.getLogger(clazz);
  }
  /**
   * Logs a throwable that was caught in the given method.
   */
  void catching(String methodName,Throwable t);
  /**
   * Shortest debug form, keyed only by a method name; the overloads after it add a request id and
   * MessageType, then node and flow version ids.
   */
  void debug(String methodName,Object message);
  void debug(String requestId,String methodName,MessageType type,Object message);
  /**
   * Entry and exit forms take only a request id and a method name, so they carry no payload.
   */
  void debugEntry(String requestId,String methodName);
  void debugExit(String requestId,String methodName);
  void debugHint(String requestId,String methodName,MessageType type,String hint,Object message);
  void debugHint(String methodName,String hint,Object message);
  /**
   * Node-keyed form with request, node and flow version ids; the eight-argument overload below
   * adds a node label and a LogType.
   */
  void debug(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,Object message);
  /**
   * FlowLogger calls this with request id, node id, flow version id, event address and node label,
   * in that order, so the event address stands in the method name's place.
   */
  void debug(String requestId,String nodeId,String flowVersionId,String methodName,String nodeLabel,LogType logType,MessageType type,Object message);
  void debugHint(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String hint,Object message);
  /**
   * The Masked and HintMasked node-keyed forms take exactly the same arguments as debug and
   * debugHint of that shape.
   */
  void debugMasked(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,Object message);
  void debugHintMasked(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String hint,Object message);
  /**
   * From here on the overloads take the event bus Message in place of explicit ids; the JsonObject
   * overloads add metadata beside the payload.
   */
  void debug(Message<Object> event,MessageType type,Object message);
  void debug(Message<Object> event,MessageType type,JsonObject metadata,Object message);
  void debugHint(Message<Object> event,MessageType type,String hint,Object message);
  void debugHint(Message<Object> event,MessageType type,String hint,JsonObject metadata,Object message);
  void debugMasked(Message<Object> event,MessageType type,Object message);
  void debugMasked(Message<Object> event,MessageType type,JsonObject metadata,Object message);
  void debugHintMasked(Message<Object> event,MessageType type,String hint,Object message);
  void debugHintMasked(Message<Object> event,MessageType type,String hint,JsonObject metadata,Object message);
  /**
   * Of all the levels, only debug has a form that takes the message alone, with no type or
   * payload.
   */
  void debugMasked(Message<Object> event);
  
  /**
   * The error forms follow the debug shapes and add Throwable variants, in which the Throwable is
   * always the last parameter.
   */
  void error(String methodName,Object message);
  
  void errorHint(String methodName,String hint,Object message);
  void error(String methodName,Object message,Throwable t);
  void errorHint(String methodName,String hint,Object message,Throwable t);
  void error(String requestId,String methodName,MessageType type,Object message);
  void error(String requestId,String methodName,MessageType type,Object message,Throwable t);
  /**
   * A call such as error("a", "b", ex) binds here, taking "a" as the request id, because String is
   * more specific than the Object message of error(methodName, message, t); the message must be
   * typed as Object to reach that overload.
   */
  void error(String requestId,String errorMessage,Throwable t);
  void errorHint(String requestId,String methodName,MessageType type,String hint,Object message);
  void error(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,Object message);
  void errorHint(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String hint,Object message);
  void errorMasked(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,Object message);
  void errorHintMasked(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String hint,Object message);
  void error(Message<Object> event,MessageType type,Object message);
  void errorHint(Message<Object> event,MessageType type,String hint,Object message);
  void errorMasked(Message<Object> event,MessageType type,Object message);
  void errorHintMasked(Message<Object> event,MessageType type,String hint,Object message);
  /**
   * In the node-keyed Throwable forms the message is a String, while the plain node-keyed error
   * takes an Object.
   */
  void error(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String message,Throwable t);
  /**
   * FlowLogger calls this form for ERROR-level node entry, exit, input and output records.
   */
  void error(String requestId,String nodeId,String flowVersionId,String methodName,String nodeLabel,LogType logType,MessageType type,Object message);
  void errorHint(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String hint,String message,Throwable t);
  void errorMasked(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String message,Throwable t);
  void errorHintMasked(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String hint,String message,Throwable t);
  void error(Message<Object> event,MessageType type,Object message,Throwable t);
  void errorHint(Message<Object> event,MessageType type,String hint,String message,Throwable t);
  void errorMasked(Message<Object> event,MessageType type,String message,Throwable t);
  void errorHintMasked(Message<Object> event,MessageType type,String hint,String message,Throwable t);
  
  /**
   * fatal has only event-keyed forms; plain fatal takes an Object message, and its Hint and Masked
   * forms take a String.
   */
  void fatal(Message<Object> event,MessageType type,Object message);
  void fatalHint(Message<Object> event,MessageType type,String hint,String message);
  void fatalMasked(Message<Object> event,MessageType type,String message);
  void fatalHintMasked(Message<Object> event,MessageType type,String hint,String message);
  void fatal(Message<Object> event,MessageType type,Object message,Throwable t);
  void fatalHint(Message<Object> event,MessageType type,String hint,String message,Throwable t);
  void fatalMasked(Message<Object> event,MessageType type,String message,Throwable t);
  void fatalHintMasked(Message<Object> event,MessageType type,String hint,String message,Throwable t);
  
  /**
   * The single-argument forms carry only the request id. The longer forms add node, version,
   * method name and a typed payload.
   */
  void flowEntry(String requestId);
  void flowEntry(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,Object message);
  void flowExit(String requestId);
  void flowExit(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,Object message);
  
  /**
   * A one-argument call always resolves to info(Object message), even when a String is passed,
   * because this overload needs two arguments.
   */
  void info(String requestId,Object message);
  /**
   * Unlike the node-keyed debug, error and trace forms, these node-keyed info forms take no method
   * name; only the eight-argument info does.
   */
  void info(String requestId,String nodeId,String flowVersionId,MessageType type,Object message);
  void info(String requestId,String nodeId,String flowVersionId,String methodName,String nodeLabel,LogType logType,MessageType type,Object message);
  void infoHint(String requestId,String nodeId,String flowVersionId,MessageType type,String hint,Object message);
  void infoMasked(String requestId,String nodeId,String flowVersionId,MessageType type,Object message);
  void infoHintMasked(String requestId,String nodeId,String flowVersionId,MessageType type,String hint,Object message);
  void info(Message<Object> event,MessageType type,Object message);
  void infoHint(Message<Object> event,MessageType type,String hint,Object message);
  void infoMasked(Message<Object> event,MessageType type,Object message);
  void infoHintMasked(Message<Object> event,MessageType type,String hint,Object message);
  void info(Object message);
  void infoHint(String hint,Object message);
  
  /**
   * trace mirrors the debug shapes keyed by request id and method name.
   */
  void trace(String requestId,String methodName,MessageType type,Object message);
  void traceHint(String requestId,String methodName,MessageType type,String hint,Object message);
  void trace(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,Object message);
  /**
   * FlowLogger calls this with request id, node id, flow version id, event address and node label,
   * so the event address stands in the method name's place.
   */
  void trace(String requestId,String nodeId,String flowVersionId,String methodName,String nodeLabel,LogType logType,MessageType type,Object message);
  void traceHint(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String hint,Object message);
  void traceMasked(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,Object message);
  void traceHintMasked(String requestId,String nodeId,String flowVersionId,String methodName,MessageType type,String hint,Object message);
  void trace(Message<Object> event,MessageType type,Object message);
  void traceHint(Message<Object> event,MessageType type,String hint,Object message);
  void traceMasked(Message<Object> event,MessageType type,Object message);
  void traceHintMasked(Message<Object> event,MessageType type,String hint,Object message);
  /**
   * Keyed only by a method name; trace(requestId, methodName, message) below adds the request id
   * in front.
   */
  void trace(String methodName,Object message);
  /**
   * Here the hint follows the message, whereas traceHint(requestId, methodName, hint, message)
   * places it before.
   */
  void traceHint(String methodName,Object message,String hint);
  void trace(String requestId,String methodName,Object message);
  void traceHint(String requestId,String methodName,String hint,Object message);
  
  /**
   * Transaction entry and exit records are keyed on the source message. The JsonObject overloads
   * add metadata, and the Masked forms mask it.
   */
  void transactionEntry(Message<Object> event);
  void transactionEntry(Message<Object> event,JsonObject metadata);
  void transactionEntryMasked(Message<Object> event,JsonObject metadata);
  void transactionExit(Message<Object> event);
  void transactionExit(Message<Object> event,JsonObject metadata);
  void transactionExitMasked(Message<Object> event,JsonObject metadata);

  /**
   * Transaction records without an entry or exit marker, keyed either by the event or by a request
   * id plus an event name.
   */
  void transaction(Message<Object> event, JsonObject metadata);
  void transactionMasked(Message<Object> event, JsonObject metadata);
  
  void transaction(String requestId, String eventName, JsonObject metadata);
  void transactionMasked(String requestId, String eventName, JsonObject metadata);
  
  /**
   * The only transaction form that takes a plain String message and no metadata.
   */
  void transaction(String requestId, String message);

  /**
   * warn, like fatal, has only event-keyed forms; plain warn takes an Object message, and the Hint
   * and Masked forms take a String.
   */
  void warn(Message<Object> event, MessageType type, Object message);
  void warnHint(Message<Object> event, MessageType type, String hint, String message);
  void warnMasked(Message<Object> event, MessageType type, String message);
  void warnHintMasked(Message<Object> event, MessageType type, String hint, String message);
  void warn(Message<Object> event, MessageType type, Object message, Throwable t);
  void warnHint(Message<Object> event, MessageType type, String hint, String message, Throwable t);
  void warnMasked(Message<Object> event, MessageType type, String message, Throwable t);
  void warnHintMasked(Message<Object> event, MessageType type, String hint, String message, Throwable t);
  
}
