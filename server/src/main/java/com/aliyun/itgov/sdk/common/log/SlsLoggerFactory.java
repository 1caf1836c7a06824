/*
 * Owns one log reporter per factory instance, runs it on its own single-thread daemon executor,
 * and hands out loggers bound to it. init(config, version) builds a DefaultSlsLogSender and an
 * SlsLogReporterImpl from the current buffer size and send period, then passes them to
 * init(reporter, version). That method stores the reporter and submits it as a task. While a
 * reporter is set, later init calls do nothing. Loggers created before init hold a null reporter,
 * so their log calls return false. shutdown stops the task and clears the reporter, which allows
 * init to run again.
 */
package com.aliyun.itgov.sdk.common.log;

import com.aliyun.itgov.sdk.common.log.impl.DefaultSlsLogSender;
import com.aliyun.itgov.sdk.common.log.impl.SdkSlsLoggerImpl;
import com.aliyun.itgov.sdk.common.log.impl.SlsLogReporterImpl;
import com.aliyun.itgov.sdk.common.log.service.SlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.SlsLogSender;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.itgov.sdk.common.log.service.WildSlsLogger;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.openservices.log.exception.LogException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SlsLoggerFactory {
    private static final Logger logger = LoggerFactory.getLogger(SlsLoggerFactory.class);

    public static final int MAX_LOG_BUFFER_BATCH_SIZE = 1000;
    public static final int MAX_LOG_SENDER_CYCLE_MS = 60000;
    /**
     * The counter is static, so it is shared by every factory. It gives each init a distinct
     * thread name: the second init in the JVM names its thread "slsReporter-2-pool-0".
     */
    public static final AtomicInteger slsReporterPoolCnt = new AtomicInteger(0);

    private volatile SlsLogReporter slsLogReportManager;
    private volatile SlsLogLevel minLogLevel = SlsLogLevel.INFO;
    /**
     * These two values are read only by init(config, version), so their setters must be called
     * before it.
     */
    private int slsLogBufferMaxSize = MAX_LOG_BUFFER_BATCH_SIZE;
    private int slsLogSendPeriodMs = MAX_LOG_SENDER_CYCLE_MS;
    private String version = "";

    private ThreadPoolExecutor slsCoreExecutor;
    private Future<?> currentLogTaskFuture;

    /**
     * Initialization is judged only by whether a reporter is set. shutdown clears it, so this
     * turns false again.
     */
    public boolean isInitialized() {
        if (slsLogReportManager != null) {
            return true;
        }
        return false;
    }

    public void initLogger(WildSlsLogger slsLogger) {
        this.initLogger(version, slsLogger);
    }

    /**
     * Rebinds an existing WildSlsLogger to this factory's reporter, version and current minimum
     * level. Before init, it only warns and leaves the logger untouched.
     */
    public void initLogger(String sdkVersion, WildSlsLogger slsLogger){
        if (!isInitialized()) {
            logger.warn("Sls logger is not initialized, can not initLogger.");
            return;
        }
        slsLogger.setVersion(sdkVersion);
        slsLogger.setSlsLogReporter(slsLogReportManager);
        // The level is copied at this moment, so a later setSlsLogLevel does not reach loggers
        // that are already bound.
        slsLogger.setMinLogLevel(minLogLevel);
    }

    public SlsLogger getLogger(Class<?> clazz) {
        if (!isInitialized()) {
            logger.warn("Sls logger is not initialized.");
        }
        // Uses the version stored by init, which is the empty string before init.
        return new SdkSlsLoggerImpl(clazz, version, slsLogReportManager, minLogLevel);
    }

    public SlsLogger getLogger(String sdkVersion, Class<?> clazz) {
        if (!isInitialized()) {
            logger.warn("Sls logger is not initialized.");
        }
        return new SdkSlsLoggerImpl(clazz, sdkVersion, slsLogReportManager, minLogLevel);
    }


    public synchronized void init(SlsLogReporter slsLogReportManager, String version) {
        if (isInitialized()) {
            return;
        }

        this.version = version;
        this.slsLogReportManager = slsLogReportManager;
        // One worker thread runs the reporter as a single long-lived task. The daemon flag keeps
        // that thread from holding the JVM open.
        slsCoreExecutor = new ThreadPoolExecutor(1, 1,
                1000L, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(10),
                new ThreadFactoryBuilder()
                        .setNameFormat("slsReporter-" + slsReporterPoolCnt.incrementAndGet() + "-pool-%d")
                        .setDaemon(true).build());
        // The future is kept so shutdown can cancel this task.
        currentLogTaskFuture = slsCoreExecutor.submit(slsLogReportManager);
    }

    public synchronized void init(SlsLoggerConfig config, String version) throws LogException {
        if (isInitialized()) {
            return;
        }
        // Throws LogException if the config is rejected or no endpoint answers. In that case no
        // field has been set yet, so init can be called again.
        SlsLogSender slsLogSender = DefaultSlsLogSender.getInstance(config);
        SlsLogReporterImpl logReportManager = new SlsLogReporterImpl(slsLogSender, slsLogBufferMaxSize, slsLogSendPeriodMs);
        init(logReportManager, version);
    }

    /**
     * Cancels without interrupting, lets the reporter stop itself, clears it so isInitialized is
     * false, then interrupts the worker. Loggers created earlier still hold the old reporter.
     */
    public synchronized void shutdown() {
        if (slsLogReportManager != null) {
            currentLogTaskFuture.cancel(false);
            slsLogReportManager.shutdown();
            slsLogReportManager = null;
            slsCoreExecutor.shutdownNow();
        }
    }

    public void setSlsLogLevel(SlsLogLevel logLevel) {
        this.minLogLevel = logLevel;
    }

    public void setSlsLogBufferMaxSize(int slsLogBufferMaxSize) {
        this.slsLogBufferMaxSize = slsLogBufferMaxSize;
    }

    public void setSlsLogSendPeriodMs(int slsLogSendPeriodMs) {
        this.slsLogSendPeriodMs = slsLogSendPeriodMs;
    }

}
