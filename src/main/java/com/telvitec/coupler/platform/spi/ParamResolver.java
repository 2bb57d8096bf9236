package com.telvitec.coupler.platform.spi;

import io.vertx.core.json.JsonObject;

/**
 * Has one abstract method, so a lambda can implement a resolver.
 */
@FunctionalInterface
public interface ParamResolver {


  public JsonObject resolve(String flow_instance_id, String node_Id, String param_key,
      JsonObject param, JsonObject pipeline, JsonObject constant);


}
