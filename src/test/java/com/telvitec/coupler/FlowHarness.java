package com.telvitec.coupler;

import com.telvitec.coupler.example.FlowExample;
import com.telvitec.coupler.node.CouplerNode;
import com.telvitec.coupler.platform.FlowDataManager;
import com.telvitec.coupler.platform.cache.CacheUtil;
import com.telvitec.coupler.platform.spi.ListenerRequestHandler;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import org.apache.ignite.Ignition;

/**
 * Joins the library's parts as a caller program does: one Ignite node on loopback and one Vert.x
 * for the whole test JVM, flows stored with CacheUtil and preprocessed, node verticles deployed.
 */
public final class FlowHarness {

    public static final Vertx VERTX;
    private static final FlowExample.Listener LISTENER;
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private static final List<String> DEPLOYMENTS = new CopyOnWriteArrayList<>();

    static {
        if (Ignition.allGrids().isEmpty()) {
            FlowExample.startIgnite();
        }
        VERTX = Vertx.vertx();
        LISTENER = new FlowExample.Listener();
        await(VERTX.deployVerticle(LISTENER));
    }

    private FlowHarness() {
    }

    /** CacheUtil, once the Ignite node it needs is up. */
    public static CacheUtil cache() {
        return CacheUtil.getInstance();
    }

    /** What a test node does with each message sent to its function_id. */
    public interface Step {
        void run(ScriptedNode node, Message<Object> message);
    }

    public static class ScriptedNode extends CouplerNode {
        private final String functionId;
        private final Step step;

        public ScriptedNode(String functionId, Step step) {
            this.functionId = functionId;
            this.step = step;
        }

        @Override
        public void registerEvents(Promise<Void> registerPromise) {
            vertx.eventBus().<Object>consumer(functionId, message -> step.run(this, message))
                    .completionHandler(registerPromise);
        }
    }

    /** Deploys a node until undeployAll. */
    public static void deploy(String functionId, Step step) {
        deploy(new ScriptedNode(functionId, step));
    }

    /** Deploys the example's node: getInput, the work, then handleNodeSuccess, or handleNodeError if it throws. */
    public static void deploy(String functionId, UnaryOperator<JsonObject> work) {
        deploy(new FlowExample.FunctionNode(functionId, work));
    }

    public static void deploy(Verticle verticle) {
        DEPLOYMENTS.add(await(VERTX.deployVerticle(verticle)));
    }

    public static void undeployAll() {
        DEPLOYMENTS.forEach(id -> await(VERTX.undeploy(id)));
        DEPLOYMENTS.clear();
    }

    /** Stores the flow under a new name with version id name + "-v1", preprocesses it, gives the name. */
    public static String store(JsonObject flow) {
        String name = "flow-" + SEQUENCE.incrementAndGet();
        cache().putFlow(name, flow);
        cache().putFlowVersionId(name, name + "-v1");
        await(FlowDataManager.getInstance().preProcess(name + "-v1", flow));
        return name;
    }

    public static Future<JsonObject> run(String flowName, JsonObject listenerResult) {
        return run(ListenerRequestHandler.generateRequestId(), flowName, listenerResult);
    }

    public static Future<JsonObject> run(String requestId, String flowName, JsonObject listenerResult) {
        Promise<JsonObject> reply = Promise.promise();
        LISTENER.handleListenRequest(requestId, "test", flowName, listenerResult, reply);
        return reply.future();
    }

    /** A listener result with the given Result (or none) and node "0"'s output parameters. */
    public static JsonObject listenerResult(Integer result, JsonObject output) {
        return new JsonObject().put("Result", result).put("result", new JsonObject()
                .put("0", new JsonArray().add(new JsonObject().put("output_parameters", output))));
    }

    /** A flow with default_action Stop, the given variables and nodes. */
    public static JsonObject flow(JsonObject variables, JsonObject nodes) {
        return new JsonObject().put("exceptions", new JsonObject().put("default_action", "Stop"))
                .put("variables", variables).put("nodes", nodes);
    }

    public static JsonObject node(String functionId) {
        return new JsonObject().put("function_id", functionId).put("input_parameters", new JsonObject())
                .put("output_parameters", new JsonObject()).put("exceptions", new JsonObject());
    }

    /** Branch and node id pairs: next("0", "1", "2", "3") is {"0": "1", "2": "3"}. */
    public static JsonObject next(String... branchesAndNodes) {
        JsonObject next = new JsonObject();
        for (int i = 0; i < branchesAndNodes.length; i += 2) {
            next.put(branchesAndNodes[i], branchesAndNodes[i + 1]);
        }
        return next;
    }

    public static JsonObject param(String source, Object value) {
        return new JsonObject().put("source", source).put("value", value).put("is_log_enabled", false);
    }

    public static <T> T await(Future<T> future) {
        try {
            return future.toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("expected success", e);
        }
    }

    public static Throwable failure(Future<?> future) {
        try {
            Object result = future.toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
            throw new AssertionError("expected failure, got " + result);
        } catch (ExecutionException e) {
            return e.getCause();
        } catch (Exception e) {
            throw new AssertionError("expected failure", e);
        }
    }
}
