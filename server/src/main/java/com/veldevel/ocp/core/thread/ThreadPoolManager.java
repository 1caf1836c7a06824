/*
 * Each factory method builds and starts a pool, then registers it under its name in one shared
 * map. Registering a name already taken replaces the entry and shuts the earlier pool down. A pool
 * leaves the map only through shutdown, which removes it before closing it, and shutdownAll
 * applies that to every name.
 */
package com.veldevel.ocp.core.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.annotation.PreDestroy;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

import com.veldevel.ocp.core.thread.model.ForkJoinPoolConfig;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import lombok.extern.slf4j.Slf4j;

/**
 * Creates the platform's named thread pools (executors, schedulers, fork-join pools) and shuts them down by name
 * or all at once when the context closes. Threads are named "name-N".
 */
@Slf4j
@Component
public class ThreadPoolManager {

    /**
     * Values are only the three pool types close can stop; the concurrent map lets shutdownAll
     * iterate keys while shutdown removes them.
     */
    private final Map<String, Object> pools = new ConcurrentHashMap<>();

    public ThreadPoolTaskExecutor newTaskExecutor(TaskExecutorConfig config) {
        int processors = Runtime.getRuntime().availableProcessors();
        int core = config.getCorePoolSize() == null ? processors : config.getCorePoolSize();
        // Max never falls below core: with 8 processors, core 4 and no max gives 8; core 12 with
        // max 6 gives 12.
        int max = config.getMaxPoolSize() == null ? Math.max(core, processors) : Math.max(core, config.getMaxPoolSize());
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(config.getName() + "-");
        executor.setCorePoolSize(core);
        executor.setMaxPoolSize(max);
        // With the default unbounded queue, threads above core start only once the queue is full,
        // so max matters only when a capacity is set.
        if (config.getQueueCapacity() != null) {
            executor.setQueueCapacity(config.getQueueCapacity());
        }
        if (config.getKeepAliveSeconds() != null) {
            executor.setKeepAliveSeconds(config.getKeepAliveSeconds());
        }
        // Creates the underlying executor; it must run before the pool is handed out.
        executor.initialize();
        register(config.getName(), executor);
        return executor;
    }

    public ThreadPoolTaskScheduler newTaskScheduler(String name, int poolSize) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix(name + "-");
        scheduler.setPoolSize(poolSize);
        // Cancelled tasks leave the queue at once instead of waiting out their delay.
        scheduler.setRemoveOnCancelPolicy(true);
        scheduler.initialize();
        register(name, scheduler);
        return scheduler;
    }

    public ForkJoinPool newForkJoinPool(String name, int parallelism) {
        // Each pool has its own counter, so its threads are numbered name-1, name-2 and so on.
        AtomicInteger counter = new AtomicInteger();
        ForkJoinPool.ForkJoinWorkerThreadFactory factory = pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            thread.setName(name + "-" + counter.incrementAndGet());
            return thread;
        };
        // ForkJoinPool rejects parallelism of 0 or less, so such values become 1; false keeps
        // local tasks in LIFO order.
        ForkJoinPool pool = new ForkJoinPool(Math.max(1, parallelism), factory, null, false);
        register(name, pool);
        return pool;
    }

    public ForkJoinPool newForkJoinPool(ForkJoinPoolConfig config) {
        int parallelism = config.getParallelism() == null ? Runtime.getRuntime().availableProcessors()
                : config.getParallelism();
        return newForkJoinPool(config.getName(), parallelism);
    }

    /** Shuts down the pool of the name, if any. */
    public void shutdown(String name) {
        // Removing first means two concurrent calls for one name close the pool only once.
        Object pool = pools.remove(name);
        if (pool != null) {
            close(name, pool);
        }
    }

    @PreDestroy
    public void shutdownAll() {
        pools.keySet().forEach(this::shutdown);
    }

    private void register(String name, Object pool) {
        // The identity check skips closing when the same object is registered again.
        Object old = pools.put(name, pool);
        if (old != null && old != pool) {
            log.warn("thread pool {} is created again, the old one is shut down", name);
            close(name, old);
        }
    }

    /**
     * Any other type is left running without notice.
     */
    private static void close(String name, Object pool) {
        log.info("shut down thread pool {}", name);
        if (pool instanceof ThreadPoolTaskExecutor) {
            ((ThreadPoolTaskExecutor) pool).shutdown();
        } else if (pool instanceof ThreadPoolTaskScheduler) {
            ((ThreadPoolTaskScheduler) pool).shutdown();
        } else if (pool instanceof ForkJoinPool) {
            ((ForkJoinPool) pool).shutdownNow();
        }
    }
}
