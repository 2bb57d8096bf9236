/*
 * Exercises CacheUtil on the test JVM's single Ignite node. Some entries are written straight into
 * the Ignite caches named in CacheNames, as another node would write them. Flows are held there as
 * JSON text, and environment variables are held under their Long id.
 */
package com.telvitec.coupler.platform.cache;

import static com.telvitec.coupler.FlowHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telvitec.coupler.models.EnvVariable;
import com.telvitec.coupler.models.Function;
import com.telvitec.coupler.platform.FlowDataManager;

import io.vertx.core.json.JsonObject;

import java.util.Set;

import org.apache.ignite.Ignition;
import org.junit.jupiter.api.Test;

class CacheUtilTest {

    private final CacheUtil cache = cache();

    @Test
    void flowsAndVersionIdsRoundTrip() {
        JsonObject flow = new JsonObject().put("nodes", new JsonObject());
        await(cache.putFlow("cache-flow", flow));
        await(cache.putFlowVersionIdAsync("cache-flow", "cache-flow-v1"));
        // Written directly in encoded form, to show that both getters parse what another writer
        // left.
        Ignition.ignite().<String, String>cache(CacheNames.FLOWS).put("remote-flow", flow.encode());
        Ignition.ignite().<String, String>cache(CacheNames.FLOW_VERSION_IDS).put("remote-flow", "remote-flow-v2");

        assertEquals(flow, cache.getFlow("cache-flow"));
        assertEquals(flow, await(cache.getFlowAsync("remote-flow")));
        assertEquals("cache-flow-v1", cache.getFlowVersionId("cache-flow"));
        assertEquals("remote-flow-v2", await(cache.getFlowVersionIdAsync("remote-flow")));
        // An unknown name gives null from both the blocking and the async getters.
        assertNull(cache.getFlow("unknown-flow"));
        assertNull(await(cache.getFlowAsync("unknown-flow")));
        assertNull(cache.getFlowVersionId("unknown-flow"));
        assertNull(await(cache.getFlowVersionIdAsync("unknown-flow")));
    }

    @Test
    void variableStoredByAnotherNodeIsReadByNameAfterRefresh() {
        Ignition.ignite().<Long, EnvVariable>cache(CacheNames.ENVIRONMENT_VARIABLES)
                .put(42L, new EnvVariable().setId(42).setName("REGION").setValue("eu-west"));

        cache.refreshEnvVariables();

        assertEquals("eu-west", cache.getEnvVariables().getValue("REGION"));
        // Preprocessing resolves the Environment Variable source by name, so node 1's region in
        // the flow data is eu-west.
        String flow = store(flow(new JsonObject(), new JsonObject()
                .put("0", node("listener").put("next", next("0", "1")))
                .put("1", node("cache.node").put("input_parameters", new JsonObject()
                        .put("region", param("Environment Variable", "REGION"))))));
        assertEquals("eu-west", FlowDataManager.getInstance().getFlowData(flow + "-v1").getJsonObject("1").getValue("region"));
    }

    @Test
    void variablePutAgainIsReadWithItsNewValue() {
        // Both puts use id 43, so the second replaces the first and TIER reads gold.
        await(cache.putEnvironmentVariable(new EnvVariable().setId(43).setName("TIER").setValue("bronze")));
        await(cache.putEnvironmentVariable(new EnvVariable().setId(43).setName("TIER").setValue("gold")));

        assertEquals("gold", cache.getEnvVariables().getValue("TIER"));
    }

    @Test
    void functionsAndTheirFlowsAreLinked() {
        Function function = new Function(77, "mask", "mask(value)", new JsonObject(), "def mask(value) { '*' }",
                "String", null, Function.Category.MASKING_FUNCTION);
        cache.putFunction(77L, function);
        // Functions are stored under a Long id but linked to flows by its string form, and the
        // link can be read from either side.
        cache.associateFlowAndFunction("linked-flow-v1", "77");

        assertEquals(function, cache.getFunction(77L));
        assertEquals(Set.of("77"), cache.getFunctions("linked-flow-v1"));
        assertEquals(Set.of("linked-flow-v1"), cache.getFlowVersionIds("77"));
    }
}
