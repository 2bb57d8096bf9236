package com.telvitec.coupler.logging;

import com.telvitec.coupler.logging.spi.CouplerLoggerFactory;

import io.vertx.core.ServiceHelper;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Logging facade for the coupler platform. Most levels come in four variants: plain, Hint, Masked
 * and HintMasked. Overloads that take a Message<Object> receive the event-bus message being
 * handled, not the logged payload.
 */
public interface CouplerLogger {

  /**
   * Interface fields are implicitly static and final, so this one factory is looked up once
   * through Vert.x ServiceHelper when the interface is first initialised. Every getLogger call
   * then goes through it. An implementation must therefore be registered as a service on the
   * classpath.
   */
  CouplerLoggerFactory factory = ServiceHelper.loadFactory(CouplerLoggerFactory.class);

  /**
   * Returns a logger from the shared factory with no owning class attached.
   */
  static CouplerLogger getLogger() {
    return factory.getLogger();
  }  
  /**
   * Returns a logger tied to the given class. FlowLogger keeps a single static instance obtained
   * this way.
   */
  static CouplerLogger getLogger(Class<?> clazz) {
    return factory.getLogger(clazz);
  }
  /**
   * Logs a throwable that was caught while handling the given address.
   */
  void catching(String address,Throwable t);
  void debug(String address,Object message);
  void debug(String label,String address,MessageType messageType,Object message);
  void debugEntry(String processId,String address);
  void debugExit(String processId,String address);
  void debugHint(String address,String flow_computation_id,MessageType messageType,String label,Object message);
  void debugHint(String address,String label,Object message);
  void debug(String id,String label,String address,String format,MessageType messageType,Object message);
  /**
   * FlowLogger calls this with request id, node id, flow version id, event address and node label,
   * in that order. The parameter names do not match those values, so check call sites before
   * reordering arguments.
   */
  void debug(String id,String label,String address,String node_label,String address_label,LogType logType,MessageType messageType,Object message);
  void debugHint(String id,String label,String address,String format,MessageType messageType,String hint,Object message);
  void debugMasked(String id,String label,String address,String format,MessageType messageType,Object message);
  void debugHintMasked(String id,String label,String address,String format,MessageType messageType,String hint,Object message);
  void debug(Message<Object> message,MessageType messageType,Object data);
  void debug(Message<Object> message,MessageType messageType,JsonObject message1,Object data);
  void debugHint(Message<Object> message,MessageType messageType,String label,Object data);
  void debugHint(Message<Object> message,MessageType messageType,String label,JsonObject message1,Object data);
  void debugMasked(Message<Object> message,MessageType messageType,Object data);
  void debugMasked(Message<Object> message,MessageType messageType,JsonObject message1,Object data);
  void debugHintMasked(Message<Object> message,MessageType messageType,String label,Object data);
  void debugHintMasked(Message<Object> message,MessageType messageType,String label,JsonObject message1,Object data);
  /**
   * Takes only the event-bus message, so whatever is logged comes from the message itself.
   */
  void debugMasked(Message<Object> message);
  
  void error(String message,Object data);
  
  void errorHint(String message,String from,Object data);
  void error(String message,Object message1,Throwable data);
  void errorHint(String message,String label,Object message1,Throwable data);
  void error(String hint,String from,MessageType messageType,Object message);
  void error(String hint,String label,MessageType messageType,Object message,Throwable message1);
  void error(String hint,String format,Throwable message);
  void errorHint(String label,String flow_computation_id,MessageType messageType,String format,Object data);
  void error(String hint,String from,String id,String address,MessageType messageType,Object message);
  void errorHint(String hint,String id,String label,String address,MessageType messageType,String from,Object message);
  void errorMasked(String hint,String id,String label,String address,MessageType messageType,Object message);
  void errorHintMasked(String hint,String id,String label,String address,MessageType messageType,String from,Object message);
  void error(Message<Object> event,MessageType messageType,Object data);
  void errorHint(Message<Object> event,MessageType messageType,String label,Object data);
  void errorMasked(Message<Object> event,MessageType messageType,Object data);
  void errorHintMasked(Message<Object> event,MessageType messageType,String from,Object data);
  void error(String hint,String label,String address,String format,MessageType messageType,String from,Throwable message);
  /**
   * FlowLogger passes request id, node id, flow version id, event address and node label here,
   * followed by LogType and MessageType.
   */
  void error(String hint,String id,String label,String address,String key,LogType logType,MessageType messageType,Object message);
  void errorHint(String id,String label,String address,String format,MessageType messageType,String hint,String from,Throwable message);
  void errorMasked(String id,String label,String address,String format,MessageType messageType,String from,Throwable message);
  void errorHintMasked(String id,String label,String address,String format,MessageType messageType,String hint,String from,Throwable message);
  void error(Message<Object> message,MessageType messageType,Object data,Throwable message1);
  void errorHint(Message<Object> event,MessageType messageType,String label,String from,Throwable message);
  void errorMasked(Message<Object> event,MessageType messageType,String from,Throwable data);
  void errorHintMasked(Message<Object> event,MessageType messageType,String label,String from,Throwable message);
  
  /**
   * Fatal variants always take the source event-bus message. The Throwable overloads attach a
   * cause.
   */
  void fatal(Message<Object> sourceMessage,MessageType messageType,Object data);
  void fatalHint(Message<Object> sourceMessage,MessageType messageType,String hint,String from);
  void fatalMasked(Message<Object> sourceMessage,MessageType messageType,String from);
  void fatalHintMasked(Message<Object> sourceMessage,MessageType messageType,String hint,String from);
  void fatal(Message<Object> sourceMessage,MessageType messageType,Object message,Throwable data);
  void fatalHint(Message<Object> sourceMessage,MessageType messageType,String hint,String from,Throwable data);
  void fatalMasked(Message<Object> sourceMessage,MessageType messageType,String from,Throwable data);
  void fatalHintMasked(Message<Object> sourceMessage,MessageType messageType,String hint,String from,Throwable data);
  
  /**
   * The single-argument forms carry only the process id. The longer forms add node, version,
   * address and a typed payload.
   */
  void flowEntry(String processId);
  void flowEntry(String processId,String nodeId,String versionId,String address,MessageType messageType,Object data);
  void flowExit(String processId);
  void flowExit(String processId,String nodeId,String versionId,String address,MessageType messageType,Object data);
  
  void info(String hint,Object message);
  void info(String id,String label,String address,MessageType messageType,Object message);
  /**
   * FlowLogger fills the five leading strings with request id, node id, flow version id, event
   * address and node label.
   */
  void info(String id,String label,String address,String format,String key,LogType logType,MessageType messageType,Object message);
  void infoHint(String id,String label,String address,MessageType messageType,String hint,Object message);
  void infoMasked(String id,String label,String address,MessageType messageType,Object message);
  void infoHintMasked(String id,String label,String address,MessageType messageType,String hint,Object message);
  void info(Message<Object> sourceMessage,MessageType messageType,Object message);
  void infoHint(Message<Object> sourceMessage,MessageType messageType,String hint,Object message);
  void infoMasked(Message<Object> sourceMessage,MessageType messageType,Object message);
  void infoHintMasked(Message<Object> sourceMessage,MessageType messageType,String hint,Object message);
  void info(Object message);
  void infoHint(String hint,Object message);
  
  void trace(String message,String label,MessageType messageType,Object data);
  void traceHint(String address,String message,MessageType messageType,String label,Object data);
  void trace(String address,String flow_computation_id,String format,String label,MessageType messageType,Object data);
  /**
   * FlowLogger calls this with request id, node id, flow version id, event address and node label,
   * despite the parameter names.
   */
  void trace(String address,String node_data,String node_label,String address_label,String from,LogType logType,MessageType messageType,Object data);
  void traceHint(String address,String flow_computation_id,String format,String label,MessageType messageType,String hint,Object data);
  void traceMasked(String address,String flow_computation_id,String format,String label,MessageType messageType,Object data);
  void traceHintMasked(String address,String flow_computation_id,String format,String label,MessageType messageType,String hint,Object data);
  void trace(Message<Object> event,MessageType messageType,Object data);
  void traceHint(Message<Object> event,MessageType messageType,String hint,Object data);
  void traceMasked(Message<Object> event,MessageType messageType,Object data);
  void traceHintMasked(Message<Object> event,MessageType messageType,String hint,Object data);
  void trace(String from,Object data);
  void traceHint(String label,Object data,String from);
  void trace(String from,String hint,Object data);
  void traceHint(String label,String level,String from,Object data);
  
  /**
   * Transaction entry and exit records are keyed on the source message. The JsonObject overloads
   * add data, and the Masked forms mask it.
   */
  void transactionEntry(Message<Object> sourceMessage);
  void transactionEntry(Message<Object> sourceMessage,JsonObject data);
  void transactionEntryMasked(Message<Object> sourceMessage,JsonObject data);
  void transactionExit(Message<Object> sourceMessage);
  void transactionExit(Message<Object> sourceMessage,JsonObject data);
  void transactionExitMasked(Message<Object> sourceMessage,JsonObject data);

  void transaction(Message<Object> sourceMessage, JsonObject nodeInput);
  void transactionMasked(Message<Object> sourceMessage, JsonObject nodeInput);
  
  /**
   * The parameter order differs from transactionMasked below, where nodeId comes first.
   */
  void transaction(String sourceMessage, String nodeId, JsonObject nodeInput);
  void transactionMasked(String nodeId, String sourceMessage, JsonObject nodeInput);
  
  void transaction(String sourceMessage, String nodeId);

  void warn(Message<Object> event, MessageType messageType, Object data);
  void warnHint(Message<Object> event, MessageType messageType, String label, String format);
  void warnMasked(Message<Object> event, MessageType messageType, String format);
  void warnHintMasked(Message<Object> event, MessageType messageType, String label, String format);
  void warn(Message<Object> event, MessageType messageType, Object data, Throwable error);
  void warnHint(Message<Object> event, MessageType messageType, String label, String format, Throwable error);
  void warnMasked(Message<Object> event, MessageType messageType, String format, Throwable error);
  void warnHintMasked(Message<Object> event, MessageType messageType, String label, String format, Throwable error);
  
}
