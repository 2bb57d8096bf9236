/*
 * Keeps a two-level cache in which the flow, version-id and function getters check an in-process
 * map first and, on a miss, read the matching Ignite cache and remember a non-null result locally.
 * The put and remove methods write Ignite before the local map, so a failed Ignite call leaves the
 * local copy unchanged. One instance, built by getInstance, owns every map; its constructor copies
 * each stored environment variable into a name-to-value JsonObject that the put methods keep
 * current. Links between variables and flows, between flow versions and identifiers, and between
 * flow versions and functions live only in local maps and are never written to Ignite.
 * Future-returning methods report errors by failing the future instead of throwing.
 */
package com.telvitec.coupler.platform.cache;

import com.telvitec.coupler.logging.CouplerLogger;
import com.telvitec.coupler.models.EnvVariable;
import com.telvitec.coupler.models.Function;

import io.vertx.core.Future;
import io.vertx.core.impl.ConcurrentHashSet;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;

public class CacheUtilImpl implements CacheUtil {

    private static final CouplerLogger LOGGER = CouplerLogger.getLogger(CacheUtilImpl.class);
    /**
     * Set once by getInstance and never cleared.
     */
    private static CacheUtil cacheUtil;
    /**
     * Ignition.ignite() returns the default Ignite node already started in this JVM and throws if
     * there is none, so construction fails without it.
     */
    private final Ignite ignite = Ignition.ignite();
    /**
     * Flows are stored in Ignite as JSON text; flowJsonMap keeps the parsed objects for the same
     * keys.
     */
    private final IgniteCache<String, String> flowCache = ignite.getOrCreateCache(CacheNames.FLOWS);
    /**
     * Maps a flow identifier to its current flow version id; flowVersionIdMap is its local copy.
     */
    private final IgniteCache<String, String> flowVersionIdCache = ignite.getOrCreateCache(CacheNames.FLOW_VERSION_IDS);
    private final IgniteCache<Long, EnvVariable> envVariableCache = ignite.getOrCreateCache(CacheNames.ENVIRONMENT_VARIABLES);
    private final IgniteCache<Long, Function> functionCache = ignite.getOrCreateCache(CacheNames.FUNCTION);
    /**
     * Variable name to the flow identifiers using it, with the reverse in flowToEnvAssociation;
     * each side is filled by its own add method, so one can hold pairs the other lacks.
     */
    private final Map<String, Set<String>> envToFlowAssociation = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> flowToEnvAssociation = new ConcurrentHashMap<>();
    /**
     * Flow version id to flow identifier, kept only here, with no Ignite counterpart.
     */
    private final Map<String, String> flowVersionToIdentifierMap = new HashMap<>();
    private final Map<Long, Function> functionMap = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> flowJsonMap = new ConcurrentHashMap<>();
    private final Map<String, String> flowVersionIdMap = new ConcurrentHashMap<>();
    /**
     * Variable name to value, built from envVariableCache, whose keys are ids; this object is what
     * getEnvVariables hands out.
     */
    private final JsonObject environmentVarMap = new JsonObject();
    /**
     * Flow version id to function ids and function id to flow version ids, both filled and emptied
     * together.
     */
    private final Map<String, Set<String>> flowFunctionAssociation = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> functionFlowAssociation = new ConcurrentHashMap<>();

    /**
     * Private so getInstance is the only way in; the variable view is filled before getInstance
     * returns the instance.
     */
    private CacheUtilImpl() {
        loadEnvironmentVariables();
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls still build a single instance.
     */
    static synchronized CacheUtil getInstance() {
        if (cacheUtil == null) {
            LOGGER.trace("getInstance", "instantiated");
            cacheUtil = new CacheUtilImpl();
        }
        return cacheUtil;
    }

    /**
     * Local map first; on a miss it reads Ignite, parses the text and keeps the parsed object. A
     * missing or empty entry returns null and is not remembered, so the next call reads Ignite
     * again. Errors, such as stored text that is not valid JSON, are logged and rethrown.
     */
    @Override
    public JsonObject getFlow(String flowName) {
        LOGGER.debug("getFlow", "invoked");
        try {
            if (flowJsonMap.containsKey(flowName)) {
                LOGGER.debug("getFlow", "retrieving from local cache");
                // Returns the stored object itself, not a copy, so changes made by one caller are
                // seen by later callers.
                return flowJsonMap.get(flowName);
            } else {
                String flowJsonString = flowCache.get(flowName);
                if (flowJsonString != null && !flowJsonString.isEmpty()) {
                    JsonObject flowJson = new JsonObject(flowJsonString);
                    flowJsonMap.put(flowName, flowJson);
                    LOGGER.debug("getFlow", "retrieving from cache");
                    return flowJson;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            LOGGER.error("getFlow", "error in getting flow", e);
            throw e;
        }
    }

    /**
     * Same lookup as getFlow, but a missing or empty entry completes the future with null instead
     * of returning it.
     */
    @Override
    public Future<JsonObject> getFlowAsync(String flowName) {
        LOGGER.debug("getFlowAsync", "invoked");
        return Future.future(promise -> {
            try {
                if (flowJsonMap.containsKey(flowName)) {
                    LOGGER.debug("getFlowAsync", "retrieving from local cache");
                    promise.complete(flowJsonMap.get(flowName));
                } else {
                    // Non-blocking Ignite read; the promise is completed from the listener once
                    // the read finishes, and failed when the read or the parsing throws there.
                    flowCache.getAsync(flowName).listen(flow -> {
                        try {
                            LOGGER.debug("getFlowAsync", "retrieving from cache");
                            String flowJsonString = flow.get();
                            if (flowJsonString != null && !flowJsonString.isEmpty()) {
                                JsonObject flowJson = new JsonObject(flowJsonString);
                                flowJsonMap.put(flowName, flowJson);
                                promise.complete(flowJson);
                            } else {
                                promise.complete();
                            }
                        } catch (Exception e) {
                            promise.fail(e);
                        }
                    });
                }
            } catch (Exception e) {
                promise.fail(e);
            }
        });
    }

    /**
     * Writes Ignite first; if that throws, the local map keeps its old value and the future fails.
     * Ignite holds the toString() text, while the local map keeps the passed object itself.
     */
    @Override
    public Future<Void> putFlow(String flowIdentifier, JsonObject flowJson) {
        return Future.future(promise -> {
            try {
                flowCache.put(flowIdentifier, flowJson.toString());
                flowJsonMap.put(flowIdentifier, flowJson);
                promise.complete();
            } catch (Exception e) {
                promise.fail(e);
            }
        });
    }

    /**
     * Removes from Ignite, then locally; a key that is absent is not an error in either place.
     */
    @Override
    public Future<Void> removeFlow(String flowIdentifier) {
        return Future.future(promise -> {
            try {
                flowCache.remove(flowIdentifier);
                flowJsonMap.remove(flowIdentifier);
                promise.complete();
            } catch (Exception e) {
                promise.fail(e);
            }
        });
    }

    /**
     * The Ignite read here is a blocking get made during the call, unlike the listener-based read
     * in getFlowAsync.
     */
    @Override
    public Future<String> getFlowVersionIdAsync(String flowIdentifier) {
        return Future.future(promise -> {
            try {
                if (flowVersionIdMap.containsKey(flowIdentifier)) {
                    promise.complete(flowVersionIdMap.get(flowIdentifier));
                } else {
                    String flowVersionId = flowVersionIdCache.get(flowIdentifier);
                    // The future completes before the result is remembered; a null result is never
                    // remembered, so an unknown identifier reaches Ignite on every call.
                    promise.complete(flowVersionId);
                    if (flowVersionId != null) {
                        flowVersionIdMap.put(flowIdentifier, flowVersionId);
                    }
                }
            } catch (Exception e) {
                promise.fail(e);
            }
        });
    }

    @Override
    public Future<Void> putFlowVersionIdAsync(String flowIdentifier, String flowVersionId) {
        return Future.future(promise -> {
            try {
                flowVersionIdCache.put(flowIdentifier, flowVersionId);
                flowVersionIdMap.put(flowIdentifier, flowVersionId);
                promise.complete();
            } catch (Exception e) {
                promise.fail(e);
            }
        });
    }

    /**
     * Blocking counterpart of getFlowVersionIdAsync; with no catch here, Ignite errors reach the
     * caller directly.
     */
    @Override
    public String getFlowVersionId(String flowIdentifier) {
        LOGGER.debug("getFlowVersionId", "invoked");
        if (flowVersionIdMap.containsKey(flowIdentifier)) {
            LOGGER.debug("getFlowVersionId", "retrieving from local cache");
            return flowVersionIdMap.get(flowIdentifier);
        } else {
            String flowVersionId = flowVersionIdCache.get(flowIdentifier);
            if (flowVersionId != null) {
                flowVersionIdMap.put(flowIdentifier, flowVersionId);
            }
            LOGGER.debug("getFlowVersionId", "retrieving from cache");
            return flowVersionId;
        }
    }

    /**
     * Ignite first, then the local copy; if the Ignite put throws, the local copy is not touched.
     */
    @Override
    public void putFlowVersionId(String flowIdentifier, String flowVersionId) {
        flowVersionIdCache.put(flowIdentifier, flowVersionId);
        flowVersionIdMap.put(flowIdentifier, flowVersionId);
    }

    @Override
    public Future<Void> removeFlowVersionId(String flowIdentifier) {
        return Future.future(promise -> {
            try {
                flowVersionIdCache.remove(flowIdentifier);
                flowVersionIdMap.remove(flowIdentifier);
                promise.complete();
            } catch (Exception e) {
                promise.fail(e);
            }
        });
    }

    /**
     * Returns the live object, not a snapshot, so later puts and refreshes change what the caller
     * already holds.
     */
    @Override
    public JsonObject getEnvVariables() {
        return environmentVarMap;
    }

    @Override
    public void refreshEnvVariables() {
        loadEnvironmentVariables();
    }

    @Override
    public Future<Void> putAllEnvironmentVariables(Map<Long, EnvVariable> environmentVariables) {
        return Future.future(promise -> {
            try {
                envVariableCache.putAll(environmentVariables);
                // The argument is keyed by id but the view by name, so two variables sharing a
                // name leave only the value iterated later; both ids still reach Ignite.
                environmentVariables.values().forEach(envVar -> environmentVarMap.put(envVar.getName(), envVar.getValue()));
                promise.complete();
            } catch (Exception e) {
                promise.fail(e);
            }
        });
    }

    @Override
    public Future<Void> putEnvironmentVariable(EnvVariable envVariable) {
        return Future.future(promise -> {
            try {
                envVariableCache.put(envVariable.getId(), envVariable);
                // The local view takes the new value too, so it matches Ignite.
                environmentVarMap.put(envVariable.getName(), envVariable.getValue());
                promise.complete();
            } catch (Exception e) {
                promise.fail(e);
            }
        });

    }

    /**
     * Fetches or creates the set for the name, adds the identifier and stores the set back; adding
     * a pair twice changes nothing. Only this direction is updated, and addFlowToEnvAssociation
     * fills the reverse.
     */
    @Override
    public void addEnvToFlowAssociation(String variableName, String flowIdentifier) {
        Set<String> flowIdentifiers = envToFlowAssociation.get(variableName);

        if (flowIdentifiers == null) {
            flowIdentifiers = new HashSet<>();
        }

        flowIdentifiers.add(flowIdentifier);
        envToFlowAssociation.put(variableName, flowIdentifiers);
    }

    /**
     * Returns the stored set itself; an unknown name gets a fresh empty set that is not stored, so
     * adding to it does not create an association.
     */
    @Override
    public Set<String> getFlowVersionIdsForEnv(String envVarName) {
        if (envToFlowAssociation.containsKey(envVarName)) {
            return envToFlowAssociation.get(envVarName);
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Mirror of addEnvToFlowAssociation for the flow-to-variable direction.
     */
    @Override
    public void addFlowToEnvAssociation(String flowIdentifier, String variableName) {
        Set<String> envVariables = flowToEnvAssociation.get(flowIdentifier);

        if (envVariables == null) {
            envVariables = new HashSet<>();
        }
        envVariables.add(variableName);
        flowToEnvAssociation.put(flowIdentifier, envVariables);
    }

    /**
     * Same contract as getFlowVersionIdsForEnv: the stored set, or a fresh unstored empty set.
     */
    @Override
    public Set<String> getEnvVarsForFlowIdentifier(String flowIdentifier) {
        if (flowToEnvAssociation.containsKey(flowIdentifier))
            return flowToEnvAssociation.get(flowIdentifier);
        else
            return new HashSet<>();
    }

    /**
     * Takes one identifier out of the variable's set; the set stays under the name even when
     * empty, and an unknown name is ignored.
     */
    @Override
    public void removeEnvToFlowAssociation(String variableName, String flowIdentifier) {
        if (envToFlowAssociation.containsKey(variableName)) {
            Set<String> flowIdentifiers = envToFlowAssociation.get(variableName);
            if (flowIdentifiers != null) {
                flowIdentifiers.remove(flowIdentifier);
                envToFlowAssociation.put(variableName, flowIdentifiers);
            }
        }
    }

    /**
     * Reverse-direction counterpart of removeEnvToFlowAssociation, with the same empty-set and
     * unknown-key behavior.
     */
    @Override
    public void removeFlowToEnvAssociation(String flowIdentifier, String variableName) {
        if (flowToEnvAssociation.containsKey(flowIdentifier)) {
            Set<String> envVariables = flowToEnvAssociation.get(flowIdentifier);
            if (envVariables != null) {
                envVariables.remove(variableName);
                flowToEnvAssociation.put(flowIdentifier, envVariables);
            }
        }
    }

    /**
     * A later call for the same version id replaces the identifier it maps to.
     */
    @Override
    public void associateFlowVersionToIdentifier(String flowVersionId, String flowIdentifier) {
        flowVersionToIdentifierMap.put(flowVersionId, flowIdentifier);
    }

    /**
     * Null when the version id was never associated or has since been removed.
     */
    @Override
    public String getFlowIdentifier(String flowVersionId) {
        return flowVersionToIdentifierMap.get(flowVersionId);
    }

    @Override
    public void removeFlowVersionToIdentifier(String flowVersionId) {
        flowVersionToIdentifierMap.remove(flowVersionId);
    }

    /**
     * Ignite first, then the local map, in the same order as the flow puts.
     */
    @Override
    public void putFunction(Long id, Function function) {
        functionCache.put(id, function);
        functionMap.put(id, function);
    }

    /**
     * Local map, then Ignite; only a non-null Ignite result is remembered, so a missing id returns
     * null and is looked up in Ignite again next time.
     */
    @Override
    public Function getFunction(Long id) {
        if (functionMap.containsKey(id)) {
            LOGGER.debug("getFunction", "retrieving function from map for id:" + id);
            return functionMap.get(id);
        } else {
            LOGGER.debug("getFunction", "retrieving function from cache for id:" + id);
            Function function = functionCache.get(id);
            if (function != null) {
                functionMap.put(id, function);
            }
            return function;
        }
    }

    /**
     * Updates both directions in one call, unlike the variable association methods. Example: after
     * (v1, f1) and (v2, f1), getFunctions(v1) is {f1} and getFlowVersionIds(f1) is {v1, v2};
     * repeating a pair changes nothing.
     */
    @Override
    public void associateFlowAndFunction(String flowVersionId, String functionId) {
        Set<String> functionSet;
        if (flowFunctionAssociation.containsKey(flowVersionId))
            functionSet = flowFunctionAssociation.get(flowVersionId);
        else
            functionSet = new ConcurrentHashSet<>();
        functionSet.add(functionId);
        flowFunctionAssociation.put(flowVersionId, functionSet);

        Set<String> flowVersionIdSet;
        if (functionFlowAssociation.containsKey(functionId))
            flowVersionIdSet = functionFlowAssociation.get(functionId);
        else
            flowVersionIdSet = new ConcurrentHashSet<>();
        flowVersionIdSet.add(flowVersionId);
        functionFlowAssociation.put(functionId, flowVersionIdSet);
    }

    /**
     * Returns the live set, or null for a version id never associated, unlike the variable
     * getters, which return an empty set.
     */
    @Override
    public Set<String> getFunctions(String flowVersionId) {
        return flowFunctionAssociation.get(flowVersionId);
    }

    /**
     * Same as getFunctions in the other direction: the live set, or null.
     */
    @Override
    public Set<String> getFlowVersionIds(String functionId) {
        return functionFlowAssociation.get(functionId);
    }

    /**
     * Removes the pair from both directions; sets left empty stay, so after the last pair is
     * removed the getters return an empty set rather than null.
     */
    @Override
    public void removeFlowAndFunctionAssociation(String flowVersionId, String functionId) {
        if (flowFunctionAssociation.containsKey(flowVersionId)) {
            // ConcurrentHashMap holds no null values, so the fetched set is non-null once
            // containsKey has succeeded.
            Set<String> functionIds = flowFunctionAssociation.get(flowVersionId);
            functionIds.remove(functionId);
            flowFunctionAssociation.put(flowVersionId, functionIds);
        }
        if (functionFlowAssociation.containsKey(functionId)) {
            Set<String> flowVersionIds = functionFlowAssociation.get(functionId);
            flowVersionIds.remove(flowVersionId);
            functionFlowAssociation.put(functionId, flowVersionIds);
        }
    }

    // Copies every entry of the distributed environment-variable cache into the local JSON view
    private void loadEnvironmentVariables() {
        // Keyed by variable name, like the put methods and every reader. Nothing is cleared first,
        // so keys already in the view stay when refreshed.
        envVariableCache.forEach(envVariableEntry -> environmentVarMap.put(envVariableEntry.getValue().getName(), envVariableEntry.getValue().getValue()));
    }
}
