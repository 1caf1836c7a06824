/*
 * Stand-in for the host agent that runs on every managed host and that the program's AgentExecutor calls over
 * HTTP: POST http://<host>:<port>/api/v1/<route> with a JSON body, answered with
 * {"successful": bool, "data": ..., "error": {"message": ...}}. Each host address gets its own HTTP server and its
 * own in-memory state (AgentHostState); the routes are in AgentRoutes. Hosts are addresses of this machine
 * (127.0.0.x). Settings for main: stubs.agent.hosts (comma-separated, default 127.0.0.1), stubs.agent.port
 * (default 62888).
 */
package com.veldevel.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentStandIn implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AgentStandIn.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PREFIX = "/api/v1/";
    private static final Map<String, AgentStandIn> RUNNING = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final AgentHostState state;

    public AgentStandIn(String address, int port) throws IOException {
        this.state = new AgentHostState(address);
        this.server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext(PREFIX, this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "agent-standin-" + address);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        RUNNING.put(address + ":" + port, this);
        log.info("host agent stand-in listening on {}:{}", address, port);
    }

    /** The stand-in serving address:port, started on first use. */
    public static synchronized AgentStandIn startOrGet(String address, int port) throws IOException {
        AgentStandIn existing = RUNNING.get(address + ":" + port);
        return existing != null ? existing : new AgentStandIn(address, port);
    }

    public AgentHostState state() {
        return state;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring(PREFIX.length());
        ObjectNode answer = MAPPER.createObjectNode();
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            JsonNode body = raw.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(raw);
            AgentRoutes.Route handler = AgentRoutes.get(route);
            if (handler == null) {
                status = 404;
                throw new AgentRoutes.AgentError("no route " + route);
            }
            Object data = handler.handle(state, body);
            answer.put("successful", true);
            answer.set("data", MAPPER.valueToTree(data));
        } catch (RuntimeException | IOException e) {
            log.info("agent stand-in {} {} failed: {}", state.address(), route, e.getMessage());
            answer.put("successful", false);
            answer.putObject("error").put("message", String.valueOf(e.getMessage()));
            if (status == 200) {
                status = e instanceof AgentRoutes.AgentError ? 200 : 500;
            }
        }
        byte[] out = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        RUNNING.values().remove(this);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("stubs.agent.port", "62888"));
        for (String host : System.getProperty("stubs.agent.hosts", "127.0.0.1").split(",")) {
            new AgentStandIn(host.trim(), port);
        }
        Thread.currentThread().join();
    }
}
