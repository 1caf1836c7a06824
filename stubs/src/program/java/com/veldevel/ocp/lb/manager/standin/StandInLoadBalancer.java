/*
 * Stands in for the outside load balancer (the SLB/F5-like system an LBObjectFactory talks to). It keeps its
 * services, instances, resource pools (listeners) and resources (backend servers) in memory and applies the
 * rules such a system enforces: a child needs an existing parent, a listener port is unique in its instance,
 * a backend address is unique in its pool, and an object with children can't be removed. Instance addresses
 * are given out from the setting ocp.lb.stand-in.vip-prefix (127.0.1. by default), i.e. on this machine.
 */
package com.veldevel.ocp.lb.manager.standin;

import com.veldevel.ocp.lb.manager.spi.StateSet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class StandInLoadBalancer {

    enum Kind {
        SERVICE("svc", "accessKey"),
        INSTANCE("ins", "name"),
        POOL("pool", "port"),
        RESOURCE("res", "ip", "port");

        final String prefix;
        final String[] required;

        Kind(String prefix, String... required) {
            this.prefix = prefix;
            this.required = required;
        }
    }

    static final class LbObject {
        final String id;
        final Kind kind;
        final String parentId;
        final Map<String, String> config = new LinkedHashMap<>();

        LbObject(String id, Kind kind, String parentId) {
            this.id = id;
            this.kind = kind;
            this.parentId = parentId;
        }
    }

    /** A refusal of the load balancer: an HTTP-like code and its reason. */
    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final String ID = "id";
    static final String ADDRESS = "address";

    private final Map<String, LbObject> objects = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicLong addresses = new AtomicLong();
    private final String vipPrefix;

    StandInLoadBalancer(String vipPrefix) {
        this.vipPrefix = vipPrefix;
    }

    synchronized String create(Kind kind, String parentId, StateSet target) {
        checkParent(kind, parentId);
        Map<String, String> config = configOf(kind, target);
        checkUnique(kind, parentId, null, config);
        LbObject object = new LbObject(kind.prefix + "-" + sequence.incrementAndGet(), kind, parentId);
        object.config.putAll(config);
        if (kind == Kind.INSTANCE) {
            object.config.put(ADDRESS, vipPrefix + addresses.incrementAndGet());
        }
        objects.put(object.id, object);
        return object.id;
    }

    synchronized void update(String id, StateSet target) {
        LbObject object = find(id);
        if (object == null) {
            throw new Refusal(404, "object " + id + " not found in load balancer");
        }
        // States the target does not name keep their values, so a statement carrying only the id changes
        // nothing.
        Map<String, String> merged = new LinkedHashMap<>(object.config);
        if (target != null) {
            merged.putAll(target.getStatesMap());
        }
        Map<String, String> config = configOf(object.kind, merged);
        checkUnique(object.kind, object.parentId, id, config);
        String address = object.config.get(ADDRESS);
        object.config.clear();
        object.config.putAll(config);
        if (address != null) {
            object.config.put(ADDRESS, address);
        }
    }

    synchronized void delete(String id) {
        if (objects.values().stream().anyMatch(o -> id.equals(o.parentId))) {
            throw new Refusal(409, "object " + id + " still has children in load balancer");
        }
        objects.remove(id);
    }

    LbObject find(String id) {
        return id == null ? null : objects.get(id);
    }

    /** Replaces the states of the set with the object as the load balancer holds it. */
    void writeState(StateSet self, String id) {
        LbObject object = find(id);
        self.getStatesMap().clear();
        self.getSubStateMap().clear();
        self.getStatesListMap().clear();
        self.getStateSetsListMap().clear();
        self.putState(ID, id);
        object.config.forEach(self::putState);
    }

    /**
     * The object's problem as the load balancer sees it, or null: missing, its config differs from the state
     * set, or (for a backend) its address does not accept connections.
     */
    Refusal check(Kind kind, StateSet self, int probeTimeoutMillis) {
        String id = self.getState(ID);
        LbObject object = find(id);
        if (object == null || object.kind != kind) {
            return new Refusal(404, "object " + id + " not found in load balancer");
        }
        for (Map.Entry<String, String> e : object.config.entrySet()) {
            if (!Objects.equals(e.getValue(), self.getState(e.getKey()))) {
                return new Refusal(409, "state " + e.getKey() + " of " + id + " differs from load balancer");
            }
        }
        if (kind == Kind.RESOURCE) {
            String ip = object.config.get("ip");
            int port = Integer.parseInt(object.config.get("port"));
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, port), probeTimeoutMillis);
            } catch (IOException e) {
                return new Refusal(503, "backend " + ip + ":" + port + " unreachable: " + e.getMessage());
            }
        }
        return null;
    }

    private void checkParent(Kind kind, String parentId) {
        if (kind == Kind.SERVICE) {
            return;
        }
        Kind parentKind = Kind.values()[kind.ordinal() - 1];
        LbObject parent = find(parentId);
        if (parent == null || parent.kind != parentKind) {
            throw new Refusal(404, "parent " + parentKind + " " + parentId + " not found in load balancer");
        }
    }

    private static Map<String, String> configOf(Kind kind, StateSet target) {
        return configOf(kind, target == null ? Map.of() : target.getStatesMap());
    }

    private static Map<String, String> configOf(Kind kind, Map<String, String> states) {
        Map<String, String> config = new LinkedHashMap<>(states);
        config.remove(ID);
        config.remove(ADDRESS);
        for (String key : kind.required) {
            String value = config.get(key);
            if (value == null || value.isBlank()) {
                throw new Refusal(400, kind + " requires " + key);
            }
        }
        if (config.containsKey("port")) {
            int port;
            try {
                port = Integer.parseInt(config.get("port"));
            } catch (NumberFormatException e) {
                throw new Refusal(400, "invalid port " + config.get("port"));
            }
            if (port < 1 || port > 65535) {
                throw new Refusal(400, "invalid port " + port);
            }
        }
        return config;
    }

    private void checkUnique(Kind kind, String parentId, String selfId, Map<String, String> config) {
        if (kind != Kind.POOL && kind != Kind.RESOURCE) {
            return;
        }
        for (LbObject o : objects.values()) {
            if (o.kind != kind || !Objects.equals(o.parentId, parentId) || o.id.equals(selfId)) {
                continue;
            }
            boolean samePort = Objects.equals(o.config.get("port"), config.get("port"));
            if (kind == Kind.POOL && samePort) {
                throw new Refusal(409, "listener port " + config.get("port") + " already used in " + parentId);
            }
            if (kind == Kind.RESOURCE && samePort && Objects.equals(o.config.get("ip"), config.get("ip"))) {
                throw new Refusal(409, "backend " + config.get("ip") + ":" + config.get("port")
                        + " already in " + parentId);
            }
        }
    }
}
