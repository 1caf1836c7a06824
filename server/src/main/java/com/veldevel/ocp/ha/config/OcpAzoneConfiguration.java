/*
 * Registers the task scheduler bean qualified as multiAzoneScheduler, built by the shared thread
 * pool manager with one thread named multi-azone-scheduler, so multi-azone jobs run one at a time.
 */
package com.veldevel.ocp.ha.config;

import com.veldevel.ocp.core.thread.ThreadPoolManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class OcpAzoneConfiguration {

    @Bean("multiAzoneScheduler")
    public ThreadPoolTaskScheduler multiAzoneScheduler(ThreadPoolManager threadPoolManager) {
        return threadPoolManager.newTaskScheduler("multi-azone-scheduler", 1);
    }

}
