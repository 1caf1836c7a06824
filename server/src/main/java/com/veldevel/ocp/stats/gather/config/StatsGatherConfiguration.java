/*
 * Builds the separate executor bean for statistics gather work, sized from three properties that
 * default to five core threads, five maximum threads and a queue of ten.
 */
package com.veldevel.ocp.stats.gather.config;

import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Configuration for statistics gather feature.
 */
@Slf4j
@Configuration
public class StatsGatherConfiguration {

    /**
     * The core and maximum defaults are equal, so with default settings the pool stays at five
     * threads unless both properties are changed.
     */
    @Value("${ocp.stats.gather.core-pool-size:5}")
    private int corePoolSize;

    @Value("${ocp.stats.gather.max-pool-size:5}")
    private int maxPoolSize;

    @Value("${ocp.stats.gather.queue-capacity:10}")
    private int queueCapacity;

    /**
     * Independent thread pool for stats gather tasks with queue.
     */
    @Bean("statsGatherExecutor")
    public ThreadPoolTaskExecutor statsGatherExecutor(ThreadPoolManager threadPoolManager) {
        TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("stats-gather-executor")
                .corePoolSize(corePoolSize)
                .maxPoolSize(maxPoolSize)
                .queueCapacity(queueCapacity)
                .build();
        // Creation is handed to the injected manager, so thread setup follows that manager's
        // rules, with the configured name labelling the executor.
        return threadPoolManager.newTaskExecutor(config);
    }
}
