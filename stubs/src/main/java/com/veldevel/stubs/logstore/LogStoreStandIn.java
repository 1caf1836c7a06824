/*
 * Stand-in for the Aliyun Log Service (SLS) endpoint that the aliyun-log SDK's Client.PutLogs writes to
 * (used by the SDK's DefaultSlsLogSender). It serves PutLogs over plain HTTP on a configurable address of
 * this machine, decodes each body with the aliyun-log jar's own classes (LZ4Encoder, Logs.LogGroup) and keeps
 * every log group it received in memory; tests read them back through received()/logs()/awaitLogs().
 *
 * The SDK Client always addresses "<project>.<endpoint>", a name that does not resolve to this machine, so
 * callers point the Client at this server as its HTTP proxy (ClientConfiguration.setProxyHost/Port); the
 * server reads the project from the request's host. Settings: stubs.logstore.host (default 127.0.0.1),
 * stubs.logstore.port (default 18090).
 */
package com.veldevel.stubs.logstore;

import com.aliyun.openservices.log.common.Logs;
import com.aliyun.openservices.log.util.LZ4Encoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves PutLogs on an HttpServer backed by a daemon thread pool. Each decoded call is appended to
 * a list that received() copies and awaitLogs() waits on. Every other Log Service call gets a 404.
 */
public class LogStoreStandIn implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(LogStoreStandIn.class);
    private static final Pattern PUT_LOGS_PATH = Pattern.compile("^/logstores/([^/]+)(/shards/(lb|route|[0-9]+))?$");

    /** One PutLogs call as received: where it went and the decoded log group. */
    public record PutLogsCall(String project, String logStore, String accessKeyId, String topic, String source,
                              Map<String, String> tags, List<Map<String, String>> logs) {
    }

    private final HttpServer server;
    private final List<PutLogsCall> received = new ArrayList<>();

    public LogStoreStandIn(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "logstore-standin");
            t.setDaemon(true);
            return t;
        }));
    }

    public LogStoreStandIn start() {
        server.start();
        log.info("log store stand-in listening on {}", server.getAddress());
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getHost() {
        return server.getAddress().getHostString();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Every PutLogs call received so far, oldest first. */
    public List<PutLogsCall> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The contents of every log written to the given log store, in arrival order. */
    public List<Map<String, String>> logs(String logStore) {
        List<Map<String, String>> ret = new ArrayList<>();
        for (PutLogsCall call : received()) {
            if (call.logStore().equals(logStore)) {
                ret.addAll(call.logs());
            }
        }
        return ret;
    }

    /** Waits until the log store holds at least count logs or the timeout passes; returns what it holds. */
    public List<Map<String, String>> awaitLogs(String logStore, int count, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (received) {
            while (logs(logStore).size() < count && System.nanoTime() < deadline) {
                received.wait(Math.max(1, (deadline - System.nanoTime()) / 1_000_000));
            }
        }
        return logs(logStore);
    }

    public void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            URI uri = exchange.getRequestURI();
            Matcher m = PUT_LOGS_PATH.matcher(uri.getPath());
            if (!"POST".equals(exchange.getRequestMethod()) || !m.matches()) {
                error(exchange, 404, "NotSupported", "only PutLogs is served: " + exchange.getRequestMethod() + " " + uri.getPath());
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the form of the Authorization header is checked, and the signature is never
            // verified. Any key and secret are accepted, unlike the Log Service.
            if (authorization == null || !authorization.startsWith("LOG ") || !authorization.contains(":")) {
                error(exchange, 401, "Unauthorized", "missing or malformed Authorization header");
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
            if (md5 != null && !md5.equalsIgnoreCase(HexFormat.of().formatHex(md5(body)))) {
                error(exchange, 400, "InvalidContentMD5", "Content-MD5 does not match the body");
                return;
            }
            Logs.LogGroup group;
            try {
                group = Logs.LogGroup.parseFrom(decompress(body, exchange.getRequestHeaders().getFirst("x-log-compresstype"),
                    exchange.getRequestHeaders().getFirst("x-log-bodyrawsize")));
            } catch (Exception e) {
                error(exchange, 400, "PostBodyInvalid", "cannot decode log group: " + e.getMessage());
                return;
            }
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String project = host == null || !host.contains(".") ? null : host.substring(0, host.indexOf('.'));
            Map<String, String> tags = new LinkedHashMap<>();
            group.getLogTagsList().forEach(t -> tags.put(t.getKey(), t.getValue()));
            List<Map<String, String>> logs = new ArrayList<>();
            for (Logs.Log item : group.getLogsList()) {
                Map<String, String> contents = new LinkedHashMap<>();
                item.getContentsList().forEach(c -> contents.put(c.getKey(), c.getValue()));
                contents.put("__time__", String.valueOf(item.getTime()));
                logs.add(Collections.unmodifiableMap(contents));
            }
            String accessKeyId = authorization.substring(4, authorization.indexOf(':'));
            synchronized (received) {
                // The shard, lb or route part of the path is matched but dropped, so writes to any
                // shard land in one list per log store.
                received.add(new PutLogsCall(project, m.group(1), accessKeyId, group.getTopic(), group.getSource(), tags, logs));
                received.notifyAll();
            }
            exchange.getResponseHeaders().add("x-log-requestid", UUID.randomUUID().toString());
            exchange.sendResponseHeaders(200, -1);
        }
    }

    private static byte[] decompress(byte[] body, String compressType, String rawSize) throws Exception {
        if (compressType == null || compressType.isEmpty()) {
            return body;
        }
        int size = Integer.parseInt(rawSize);
        switch (compressType) {
            case "lz4":
                return LZ4Encoder.decompressFromLhLz4Chunk(body, size);
            case "deflate":
                Inflater inflater = new Inflater();
                inflater.setInput(body);
                byte[] out = new byte[size];
                int n = inflater.inflate(out);
                inflater.end();
                if (n != size) {
                    throw new IllegalArgumentException("raw size " + size + " but inflated " + n);
                }
                return out;
            default:
                throw new IllegalArgumentException("unsupported compress type " + compressType);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] json = ("{\"errorCode\":\"" + code + "\",\"errorMessage\":\"" + message.replace("\"", "'") + "\"}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("x-log-requestid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(json);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("stubs.logstore.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("stubs.logstore.port", "18090"));
        new LogStoreStandIn(host, port).start();
        Thread.currentThread().join();
    }
}
