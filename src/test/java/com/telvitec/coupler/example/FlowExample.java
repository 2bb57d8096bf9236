/*
 * Runs one request end to end against a single loopback Ignite node and one Vert.x instance. main
 * starts Ignite before CacheUtil is first used. It then stores the flow, its version id, an
 * environment variable and a masking function, and preprocesses the flow under that version id
 * before any verticle is deployed. The listener opens no consumer: main calls its
 * handleListenRequest directly and blocks on the reply promise. Each FunctionNode answers the
 * messages at its function_id by turning its input into a result.
 */
package com.telvitec.coupler.example;

import com.telvitec.coupler.models.EnvVariable;
import com.telvitec.coupler.models.Function;
import com.telvitec.coupler.node.CouplerListenerNode;
import com.telvitec.coupler.node.CouplerNode;
import com.telvitec.coupler.platform.FlowDataManager;
import com.telvitec.coupler.platform.cache.CacheUtil;
import com.telvitec.coupler.platform.spi.ListenerRequestHandler;

import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/**
 * A caller program: runs the flow in example-flow.json, a listener and two function nodes, and
 * prints its reply. Usage: FlowExample [name]
 */
public class FlowExample {

    /**
     * Starts the default Ignite node, bound to loopback only, which CacheUtil needs before its
     * first use.
     */
    public static Ignite startIgnite() {
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
        ipFinder.setAddresses(List.of("127.0.0.1:47500..47509"));
        TcpDiscoverySpi discovery = new TcpDiscoverySpi();
        discovery.setLocalAddress("127.0.0.1");
        discovery.setIpFinder(ipFinder);
        TcpCommunicationSpi communication = new TcpCommunicationSpi();
        communication.setLocalAddress("127.0.0.1");
        return Ignition.start(new IgniteConfiguration()
                .setLocalHost("127.0.0.1")
                .setWorkDirectory(Path.of(System.getProperty("java.io.tmpdir"), "coupler-ignite").toString())
                .setDiscoverySpi(discovery)
                .setCommunicationSpi(communication));
    }

    /** Listener node: the caller hands each request to its handleListenRequest. */
    public static class Listener extends CouplerListenerNode {
        /**
         * All three lifecycle steps complete at once, since requests reach this listener only
         * through direct calls to handleListenRequest.
         */
        @Override
        public void preRegister(Promise<Void> preRegisterPromise) {
            preRegisterPromise.complete();
        }

        @Override
        public void registerEvents(Promise<Void> registerPromise) {
            registerPromise.complete();
        }

        @Override
        public void postRegister(Promise<Void> postRegisterPromise) {
            postRegisterPromise.complete();
        }
    }

    /** Function node: consumes at its function_id and turns its input into its result. */
    public static class FunctionNode extends CouplerNode {
        private final String functionId;
        private final UnaryOperator<JsonObject> work;

        public FunctionNode(String functionId, UnaryOperator<JsonObject> work) {
            this.functionId = functionId;
            this.work = work;
        }

        @Override
        public void registerEvents(Promise<Void> registerPromise) {
            // Deployment succeeds only after the consumer has registered at its address.
            vertx.eventBus().<Object>consumer(functionId, this::handle).completionHandler(registerPromise);
        }

        /**
         * A failed getInput and a RuntimeException from the work both end in handleNodeError, with
         * different messages; only a normal return of the work reaches handleNodeSuccess.
         */
        private void handle(Message<Object> message) {
            getInput(message).onSuccess(input -> {
                JsonObject result;
                try {
                    result = work.apply(input);
                } catch (RuntimeException e) {
                    handleNodeError(message, e, functionId + " failed");
                    // Returns so that the same message is not also answered with a success.
                    return;
                }
                handleNodeSuccess(message, result);
            }).onFailure(e -> handleNodeError(message, e, "no input for " + functionId));
        }
    }

    public static void main(String[] args) throws Exception {
        // The name from the first argument, or World when none is given, becomes node 0's output.
        String name = args.length > 0 ? args[0] : "World";
        Ignite ignite = startIgnite();
        Vertx vertx = Vertx.vertx();
        try {
            JsonObject flow;
            // The resource is read whole as UTF-8, and the stream is closed before the text is
            // parsed.
            try (InputStream in = FlowExample.class.getResourceAsStream("/example-flow.json")) {
                flow = new JsonObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            CacheUtil cache = CacheUtil.getInstance();
            cache.putFlow("greeting", flow);
            cache.putFlowVersionId("greeting", "greeting-v1");
            // Environment variables are keyed by id but read by name.
            cache.putEnvironmentVariable(new EnvVariable().setId(1).setName("PUNCTUATION").setValue("!"));
            // Node 1 logs its input, with the name masked by this function.
            cache.putFunction(1L, new Function(1, "mask", "mask(value)", new JsonObject(),
                    "def mask(value) { value.substring(0, 1) + '***' }", "String", null, Function.Category.MASKING_FUNCTION));
            // Preprocessed under greeting-v1, the version id just stored for greeting.
            await(FlowDataManager.getInstance().preProcess("greeting-v1", flow));

            Listener listener = new Listener();
            await(vertx.deployVerticle(listener));
            // With greeting Hello, name World and punctuation !, the message is Hello, World!.
            await(vertx.deployVerticle(new FunctionNode("example.greet", input -> new JsonObject().put("message",
                    input.getString("greeting") + ", " + input.getString("name") + input.getString("punctuation")))));
            // Text hello becomes HELLO; a missing text throws NullPointerException, which handle
            // turns into handleNodeError.
            await(vertx.deployVerticle(new FunctionNode("example.shout",
                    input -> new JsonObject().put("shout", input.getString("text").toUpperCase()))));

            // Node 0's result is a list of one entry whose output_parameters hold the name.
            JsonObject listenerResult = new JsonObject().put("result", new JsonObject().put("0",
                    new JsonArray().add(new JsonObject().put("output_parameters", new JsonObject().put("name", name)))));
            Promise<JsonObject> reply = Promise.promise();
            listener.handleListenRequest(ListenerRequestHandler.generateRequestId(), "example", "greeting",
                    listenerResult, reply);
            // A failed reply throws out of main after the finally block has closed Vert.x and then
            // Ignite.
            System.out.println("Reply: " + await(reply.future()).encode());
        } finally {
            await(vertx.close());
            ignite.close();
        }
    }

    /**
     * Blocks the caller: get throws TimeoutException after 30 seconds and ExecutionException when
     * the future fails.
     */
    private static <T> T await(io.vertx.core.Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }
}
