/*
 * Declares the caching operations for flow JSON, the version id current for each flow identifier,
 * environment variables and functions, plus lookups that link variables, flows, flow versions and
 * functions. getInstance hands out the one CacheUtilImpl instance. In that implementation the
 * flow, version-id, variable and function data are also stored in Ignite, while every link kept by
 * the association methods exists only in the running process. Methods returning Future report
 * failures by failing the future rather than throwing.
 */
package com.telvitec.coupler.platform.cache;

import com.telvitec.coupler.models.EnvVariable;
import com.telvitec.coupler.models.Function;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.Map;
import java.util.Set;

public interface CacheUtil {

    /**
     * Every call yields the same object; the first one builds it, which needs a started default
     * Ignite node and loads every stored environment variable.
     */
    static CacheUtil getInstance() {
        return CacheUtilImpl.getInstance();
    }

    JsonObject getFlow(String flowId);

    Future<JsonObject> getFlowAsync(String flowId);

    Future<Void> putFlow(String flowId, JsonObject flow);

    Future<Void> removeFlow(String flowId);

    Future<String> getFlowVersionIdAsync(String flowIdentifier);

    Future<Void> putFlowVersionIdAsync(String flowIdentifier, String flowVersionId);

    String getFlowVersionId(String flowIdentifier);

    void putFlowVersionId(String flowIdentifier, String flowVersionId);

    Future<Void> removeFlowVersionId(String flowIdentifier);

    JsonObject getEnvVariables();

    void refreshEnvVariables();

    Future<Void> putAllEnvironmentVariables(Map<Long, EnvVariable> environmentVariables);

    Future<Void> putEnvironmentVariable(EnvVariable variable);

    void addEnvToFlowAssociation(String variableName, String flowIdentifier);

    Set<String> getFlowVersionIdsForEnv(String envVarName);

    void removeEnvToFlowAssociation(String variableName, String flowIdentifier);

    void addFlowToEnvAssociation(String flowIdentifier, String variableName);

    Set<String> getEnvVarsForFlowIdentifier(String flowIdentifier);

    void removeFlowToEnvAssociation(String flowIdentifier, String variableName);

    void associateFlowVersionToIdentifier(String flowVersionId, String flowIdentifier);

    String getFlowIdentifier(String flowVersionId);

    void removeFlowVersionToIdentifier(String flowVersionId);

    void putFunction(Long functionId, Function function);

    Function getFunction(Long functionId);

    void associateFlowAndFunction(String flowVersionId, String functionId);

    Set<String> getFunctions(String flowVersionId);

    Set<String> getFlowVersionIds(String functionId);

    void removeFlowAndFunctionAssociation(String flowVersionId, String functionId);
}
