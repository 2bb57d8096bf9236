/*
 * A single process-wide registry that maps request ids to their Context objects and passes flow
 * JSON storage and lookup through to the CacheUtil singleton, keyed by flow name. Contexts live in
 * a concurrent map until removeContext is called for their request id.
 */
package com.telvitec.coupler.platform.request;

import com.telvitec.coupler.platform.cache.CacheUtil;

import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

public class GlobalRequestContext {

    private final CacheUtil cacheUtil = CacheUtil.getInstance();
    private static GlobalRequestContext globalRequestContext = null;
    /**
     * Keyed by request id; putting an id again replaces the earlier Context.
     */
    private final Map<String, Context> requestContext = new ConcurrentHashMap<>();

    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized GlobalRequestContext getInstance(){
        if(globalRequestContext == null){
            globalRequestContext = new GlobalRequestContext();
        }
        return globalRequestContext;
    }

    private GlobalRequestContext() {
    }

    public boolean isRequestCxtPresent(String requestId){
        return this.requestContext.containsKey(requestId);
    }

    public Context getRequestContext(String requestId) {
        return this.requestContext.get(requestId);
    }
    public void putRequestContext(String requestId, Context context){
        this.requestContext.put(requestId, context);
    }

    /**
     * Returns the removed Context, or null if none was stored for that id.
     */
    public Context removeContext(String requestId) { return this.requestContext.remove(requestId);}

    public void putFlowJson(String flowName, JsonObject flowJson){
        cacheUtil.putFlow(flowName, flowJson);
    }

    /**
     * An ExecutionException from the cache propagates to the caller, which Context.getFlowJson
     * turns into null.
     */
    public JsonObject getFlowJson(String flowName) throws ExecutionException {
        return cacheUtil.getFlow(flowName);
    }
}
