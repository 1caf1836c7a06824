/*
 * Declares the SQL diagnosis thread pools and the SqlDiagnosisUtilService bean. Every executor
 * bean is built by executor with the same poolSize and queueCapacity. Each of the three schedulers
 * is built by scheduler with a single thread.
 */
package com.veldevel.ocp.perf.sql.diag.internal.config;

import com.veldevel.ocp.perf.sql.SqlDiagnosisUtilService;
import com.veldevel.ocp.perf.sql.diag.internal.SqlDiagnosisUtilServiceImpl;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Pools of the SQL diagnosis services: per service one scheduler for its rounds, an IO stage for
 * the target queries and an executor for the per-SQL diagnosis; and the SQL-audit snapshot pool.
 * Queues are bounded; a full queue runs the task on the caller.
 */
@Configuration
public class SqlDiagnoseExecutorConfiguration {

    /**
     * Used as both the core and the maximum size, so an executor never grows beyond it.
     */
    @Value("${ocp.perf.sql-diag.executor.pool-size:4}")
    private int poolSize;

    /**
     * Tasks beyond the busy threads wait here; once the queue holds this many, the next task runs
     * on the submitting thread.
     */
    @Value("${ocp.perf.sql-diag.executor.queue-capacity:10000}")
    private int queueCapacity;

    @Bean
    public SqlDiagnosisUtilService sqlDiagnosisUtilService() {
        return new SqlDiagnosisUtilServiceImpl();
    }

    /**
     * Pool of the SQL-audit snapshot work; the perf, index and plan services each get an executor,
     * an IO stage and a scheduler below.
     */
    @Bean
    public ThreadPoolTaskExecutor sqlAuditStatsExecutor() {
        return executor("sql-audit-stats-");
    }

    @Bean
    public ThreadPoolTaskExecutor sqlDiagPerfExecutor() {
        return executor("sql-diag-perf-");
    }

    @Bean
    public ThreadPoolTaskExecutor sqlDiagPerfIoStage() {
        return executor("sql-diag-perf-io-");
    }

    @Bean
    public ThreadPoolTaskScheduler sqlDiagPerfScheduler() {
        return scheduler("sql-diag-perf-schedule-");
    }

    @Bean
    public ThreadPoolTaskExecutor sqlDiagIndexExecutor() {
        return executor("sql-diag-index-");
    }

    @Bean
    public ThreadPoolTaskExecutor sqlDiagIndexIoStage() {
        return executor("sql-diag-index-io-");
    }

    @Bean
    public ThreadPoolTaskScheduler sqlDiagIndexScheduler() {
        return scheduler("sql-diag-index-schedule-");
    }

    @Bean
    public ThreadPoolTaskExecutor sqlDiagPlanExecutor() {
        return executor("sql-diag-plan-");
    }

    @Bean
    public ThreadPoolTaskExecutor sqlDiagPlanIoStage() {
        return executor("sql-diag-plan-io-");
    }

    @Bean
    public ThreadPoolTaskScheduler sqlDiagPlanScheduler() {
        return scheduler("sql-diag-plan-schedule-");
    }

    /**
     * Each call makes a new pool, which Spring initializes and shuts down as a bean.
     */
    private ThreadPoolTaskExecutor executor(String prefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(poolSize);
        executor.setMaxPoolSize(poolSize);
        executor.setQueueCapacity(queueCapacity);
        executor.setThreadNamePrefix(prefix);
        // CallerRunsPolicy slows the submitter down instead of throwing RejectedExecutionException
        // when the queue is full.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // Shutdown does not wait for running or queued tasks.
        executor.setWaitForTasksToCompleteOnShutdown(false);
        return executor;
    }

    private ThreadPoolTaskScheduler scheduler(String prefix) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // Tasks of one scheduler run one at a time on its single thread.
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix(prefix);
        return scheduler;
    }
}
