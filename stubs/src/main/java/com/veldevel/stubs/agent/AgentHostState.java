/*
 * Stand-in for the host agent (part of AgentStandIn): the in-memory state of one host as its agent would see it
 * — packages installed, directories, processes with pids and ports, kernel parameters and other system
 * settings, OS services, users, the agent's own config, and async tasks with their results. Routes in
 * AgentRoutes read and change this state; tests may seed it (e.g. startProcess) before a call.
 */
package com.veldevel.stubs.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public class AgentHostState {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ExecutorService TASKS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "agent-standin-task");
        t.setDaemon(true);
        return t;
    });

    /** An installed package. installPath is null for a package installed to its default place. */
    public record InstalledPackage(String fullPackageName, String name, String version, String buildNumber,
                                   String os, String architecture, String installPath) {
    }

    /** A running process. */
    public record ProcessRecord(long pid, String name, String user, String command, List<Integer> ports) {
    }

    /** An async task: finished once result or error is set. */
    public static class TaskRecord {
        volatile boolean finished;
        volatile boolean success;
        volatile JsonNode result;
        volatile String err;
    }

    private final String address;
    private final AtomicLong nextPid = new AtomicLong(1000);
    final List<InstalledPackage> packages = Collections.synchronizedList(new ArrayList<>());
    final Set<String> directories = ConcurrentHashMap.newKeySet();
    final Map<Long, ProcessRecord> processes = new ConcurrentHashMap<>();
    final Set<String> commands = ConcurrentHashMap.newKeySet();
    final Map<String, String> kernelParams = new ConcurrentHashMap<>();
    final Map<String, Boolean> services = new ConcurrentHashMap<>();
    final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** user -> option -> {soft, hard} */
    final Map<String, Map<String, String[]>> limits = new ConcurrentHashMap<>();
    final Map<String, String> system = new ConcurrentHashMap<>();
    final Map<String, String> agentConfig = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, TaskRecord> tasks = new ConcurrentHashMap<>();
    /** Free-form state other routes (log service, binlog) keep per host. */
    final Map<String, Object> extensions = new ConcurrentHashMap<>();

    public AgentHostState(String address) {
        this.address = address;
        commands.addAll(List.of("bash", "sh", "ls", "cat", "cp", "mv", "rm", "mkdir", "tar", "rpm", "curl", "ps",
                "kill", "pgrep", "diff", "systemctl", "sudo", "python3"));
        system.put("hostname", "standin-" + address.replace('.', '-'));
        system.put("os", "el7");
        system.put("architecture", "x86_64");
        system.put("cpuCount", "8");
        system.put("totalMemory", String.valueOf(32L * 1024 * 1024 * 1024));
        system.put("diskUsage", "/: 20.0G/100.0G");
        system.put("clockSource", "tsc");
        system.put("selinux", "enforcing");
        system.put("swap", "on");
        system.put("thp", "always");
        users.put("root", new LinkedHashMap<>(Map.of("uid", "0", "gid", "0", "homeDir", "/root", "group", "root")));
        // a fresh machine: kernel defaults, firewall running
        kernelParams.putAll(Map.of("vm.swappiness", "60", "vm.max_map_count", "65530", "fs.aio-max-nr", "65536",
                "net.core.somaxconn", "128"));
        services.put("firewalld", true);
    }

    public String address() {
        return address;
    }

    /** Starts a process; returns its pid. */
    public long startProcess(String name, String command, String user, List<Integer> ports) {
        long pid = nextPid.incrementAndGet();
        processes.put(pid, new ProcessRecord(pid, name, user == null ? "root" : user, command,
                ports == null ? List.of() : List.copyOf(ports)));
        return pid;
    }

    /** Stops (removes) a process by pid. */
    public void stopProcess(long pid) {
        processes.remove(pid);
    }

    public List<ProcessRecord> processes() {
        return new ArrayList<>(processes.values());
    }

    public List<InstalledPackage> packages() {
        synchronized (packages) {
            return new ArrayList<>(packages);
        }
    }

    public Set<String> commands() {
        return commands;
    }

    public Set<String> directories() {
        return directories;
    }

    public Map<String, String> agentConfig() {
        synchronized (agentConfig) {
            return new LinkedHashMap<>(agentConfig);
        }
    }

    public Map<String, String> kernelParams() {
        return kernelParams;
    }

    public Map<String, String> system() {
        return system;
    }

    public Map<String, Object> extensions() {
        return extensions;
    }

    /** Adds the directories of a path and all its parents. */
    public void makeDirectories(String path) {
        if (path == null || path.isBlank()) {
            return;
        }
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        while (!p.isEmpty() && !p.equals("/")) {
            directories.add(p);
            int i = p.lastIndexOf('/');
            p = i <= 0 ? "" : p.substring(0, i);
        }
    }

    /** Removes a directory and everything under it. */
    public void removeDirectory(String path) {
        if (path == null) {
            return;
        }
        directories.removeIf(d -> d.equals(path) || d.startsWith(path.endsWith("/") ? path : path + "/"));
    }

    /**
     * Runs work as an async task under the token (a new one when null) and returns the token. The task's
     * result is what the work returns, turned to JSON; an exception fails it with its message.
     */
    public String submitTask(String token, Supplier<Object> work) {
        String t = token == null || token.isBlank() ? java.util.UUID.randomUUID().toString() : token;
        TaskRecord record = new TaskRecord();
        tasks.put(t, record);
        TASKS.submit(() -> {
            try {
                Object result = work.get();
                record.result = MAPPER.valueToTree(result);
                record.success = true;
            } catch (RuntimeException e) {
                record.err = e.getMessage();
                record.success = false;
            }
            record.finished = true;
        });
        return t;
    }

    synchronized Set<String> commandSnapshot() {
        return new LinkedHashSet<>(commands);
    }
}
