/*
 * Buffers log items in a priority-ordered set and ships them in batches to an SlsLogSender from a
 * single background loop. Producers call asyncSubmit, which adds the item under the set's monitor,
 * evicts the lowest-priority item once the size limit is passed, and may notify the waiting loop.
 * run() must be started on its own thread before any submit is accepted. pollLogItems waits on
 * that same monitor, then drains the highest-priority items up to a count limited by rate and
 * batch size. shutdown clears the running flag, wakes the loop and waits on a latch that run()
 * releases when it exits.
 */
package com.aliyun.itgov.sdk.common.log.impl;

import com.aliyun.itgov.sdk.common.log.service.CountableSlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.SlsLogReporter;
import com.aliyun.itgov.sdk.common.log.service.SlsLogSender;
import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlsLogReporterImpl implements SlsLogReporter, CountableSlsLogReporter {
    private final static Logger logger = LoggerFactory.getLogger(SlsLogReporterImpl.class);

    private final long slsLogBufferMaxSize;
    private final long slsLogSendPeriodMs;
    private final long maxLogReportQps;
    private final long maxLogSingleReportSize;
    /**
     * Submissions at or above this level's priority may wake the sender loop early.
     */
    private final SlsLogLevel reportRightNowLevel;
    /**
     * Minimum milliseconds since the last successful send before a submission may wake the loop;
     * it is also the floor for the loop's wait time.
     */
    private final long minWakeUpInterval;

    private AtomicLong interceptCounter = new AtomicLong(0);
    private AtomicLong slsLogTotalFailCounter = new AtomicLong(0);
    private AtomicLong slsLogTotalSuccessCounter = new AtomicLong(0);



    private final SlsLogSender slsLogSender;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final TreeSet<LogPriorityBufferItem> slsLogBuffer;


    private final CountDownLatch shutdownCountDown = new CountDownLatch(1);

    /**
     * Time of the last successful send, 0 until one happens; both the wake-up check and the
     * per-batch rate limit use it, and failed sends leave it unchanged.
     */
    private volatile long lastTimeInMs;


    public SlsLogReporterImpl(SlsLogSender slsLogSender) {
        // Defaults: a buffer of 5000 items and a 60000 ms send period.
        this(slsLogSender, 5000, 60000);
    }

    public SlsLogReporterImpl(SlsLogSender slsLogSender, int slsLogBufferMaxSize, int slsLogSendPeriodMs) {
        // Defaults: 1000 items per second, at most 1000 items per batch, WARNING as the
        // immediate-report level and a 100 ms minimum wake-up interval.
        this(slsLogSender, slsLogBufferMaxSize, slsLogSendPeriodMs, 1000, 1000, SlsLogLevel.WARNING, 100);
    }

    public SlsLogReporterImpl(SlsLogSender slsLogSender, int slsLogBufferMaxSize, int slsLogSendPeriodMs,
                              int maxLogReportQps, int maxLogSingleReportSize, SlsLogLevel reportRightNowLevel, int minWakeUpInterval) {
        this.slsLogSender = slsLogSender;
        this.slsLogBufferMaxSize = slsLogBufferMaxSize;
        this.slsLogSendPeriodMs = slsLogSendPeriodMs;
        this.slsLogBuffer = new TreeSet<LogPriorityBufferItem>(new PriorityLogComparator());
        this.maxLogReportQps = maxLogReportQps;
        this.maxLogSingleReportSize = maxLogSingleReportSize;
        this.reportRightNowLevel = reportRightNowLevel;
        this.minWakeUpInterval = minWakeUpInterval;
        this.lastTimeInMs = 0;
    }


    /**
     * Wraps a submitted item with its level and a sequence id. The id comes from a counter shared
     * by all reporters, so items of equal priority stay in arrival order and stay distinct within
     * the TreeSet, which treats comparator-equal entries as duplicates.
     */
    protected static class LogPriorityBufferItem {
        public final LogItem logItem;
        public final SlsLogLevel slsLogLevel;
        public final long timestamp;
        public final long id;
        public static final AtomicLong COUNTER = new AtomicLong(0);

        public LogPriorityBufferItem(LogItem logItem, SlsLogLevel slsLogLevel) {
            this.logItem = logItem;
            this.slsLogLevel = slsLogLevel;
            this.timestamp = System.currentTimeMillis();
            this.id = COUNTER.incrementAndGet();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LogPriorityBufferItem)) {
                return false;
            }
            LogPriorityBufferItem that = (LogPriorityBufferItem) o;
            // The log item is compared by reference, so wrappers of two items with equal content
            // are not equal.
            return id == that.id && timestamp == that.timestamp && logItem == that.logItem &&
                    slsLogLevel == that.slsLogLevel;
        }

        @Override
        public int hashCode() {
            return Objects.hash(logItem, id, slsLogLevel, timestamp);
        }
    }


    protected static class PriorityLogComparator implements Comparator<LogPriorityBufferItem>, Serializable {

        private static final long serialVersionUID = 8582433437601788991L;


        /**
         * Orders by ascending level priority, then by id, so pollFirst yields the oldest item of
         * the lowest priority and pollLast the newest item of the highest priority.
         */
        @Override
        public int compare(LogPriorityBufferItem o1, LogPriorityBufferItem o2) {
            if (o1.slsLogLevel.getPriority() == o2.slsLogLevel.getPriority()) {
                return (int)(o1.id - o2.id);
            }
            return o1.slsLogLevel.getPriority() - o2.slsLogLevel.getPriority();
        }
    }


    @Override
    public boolean asyncSubmit(SlsLogLevel slsLogLevel, LogItem slsLogItem) {
        // Returns false until run() has set the flag, and again after shutdown.
        if (!running.get()) {
            return false;
        }
        boolean isPushSuccess = false;
        synchronized (slsLogBuffer) {
            //notice, buffer is priority queue
            LogPriorityBufferItem cacheItem = new LogPriorityBufferItem(slsLogItem, slsLogLevel);
            isPushSuccess = slsLogBuffer.add(cacheItem);
            //1.check size if full
            if (slsLogBuffer.size() > slsLogBufferMaxSize) {
                //buffer full, drop the lowest priority item
                interceptCounter.incrementAndGet();
                LogPriorityBufferItem pollItem = slsLogBuffer.pollFirst();
                // The result turns false only when the new item itself was evicted. That happens
                // only if its priority is below every other buffered item's, because any item of
                // equal priority has a smaller id and sorts first.
                isPushSuccess = isPushSuccess && (pollItem != cacheItem);
            }

            //2.check if need to wakeup
            if (isWakeUpExecute(cacheItem)) {
                slsLogBuffer.notifyAll();
            }
        }

        return isPushSuccess;
    }

    private boolean isWakeUpExecute(LogPriorityBufferItem logItem) {
        // Before any successful send lastTimeInMs is 0, so the difference is the full clock value
        // and the interval check passes.
        long timeDiff = System.currentTimeMillis() - lastTimeInMs;
        if (timeDiff > minWakeUpInterval) {
            // With a limit of 5000, the loop wakes when the item's level is high enough or the
            // buffer holds at least 4500 items (5000 * 9 / 10).
            return logItem.slsLogLevel.getPriority() >= reportRightNowLevel.getPriority() ||
                    slsLogBuffer.size() >= (slsLogBufferMaxSize * 9L / 10L);
        }

        return false;
    }


    @Override
    public void run() {
        // run() itself switches the reporter on, so submits made before this point are refused.
        running.set(true);
        while (running.get()) {
            List<LogItem> logItems = Collections.emptyList();
            try {
                logItems = pollLogItems();
                if (logItems.isEmpty()) {
                    // An empty poll goes straight back into another wait.
                    continue;
                }
                // These items are already out of the buffer, so if this throws LogException they
                // are not kept and are only counted as failures.
                slsLogSender.sendLogs(logItems);
                //sls send logs success
                slsLogTotalSuccessCounter.addAndGet(logItems.size());
                logger.debug("Sls send logs success,logItems size:{}", logItems.size());
                lastTimeInMs = System.currentTimeMillis();
            } catch (InterruptedException e) {
                logger.error("slsReport InterruptedException,msg:{}", e.getMessage(), e);
                // An interrupt stops the reporter and ends the loop. It is kept as the thread's status.
                running.set(false);
                Thread.currentThread().interrupt();
                break;

            } catch (LogException e) {
                logger.error("slsReport LogException,msg:{},logSize:{}",e.getMessage(), logItems.size(), e);
                slsLogTotalFailCounter.addAndGet(logItems.size());
            }
        }


        // Items still buffered when the loop ends are not sent; only their count is logged before
        // the latch releases shutdown().
        int currentBufferSize = getCurrentBufferSize();
        logger.warn("slsReporter shutdown, currentBufferSize:{}.", currentBufferSize);
        shutdownCountDown.countDown();
    }


    private List<LogItem> pollLogItems() throws InterruptedException {
        synchronized (slsLogBuffer) {
            // The base wait is randomised to between half and one and a half send periods; with a
            // 60000 ms period it falls between 30000 and 89999 ms.
            long sleepTime = (long)Math.floor((Math.random() + 0.5) * slsLogSendPeriodMs);
            sleepTime = Math.max(sleepTime, minWakeUpInterval);
            if (!slsLogBuffer.isEmpty()) {
                // A non-empty buffer caps the wait at one second, so pending items go out soon
                // even without a notify.
                sleepTime = Math.min(1000L, sleepTime);
            }
            // wait releases the monitor, so submitters can add items and notify while the loop
            // sleeps.
            slsLogBuffer.wait(sleepTime);

            //pick the highest priority logs to send, limited by qps and batch size
            long timeDiff = System.currentTimeMillis() - lastTimeInMs;
            // The batch size grows with the time since the last successful send. At 1000 per
            // second, 300 ms gives 300 items, then the batch is capped at maxLogSingleReportSize
            // and at the buffer size.
            long pickNumber = Math.min(((timeDiff * maxLogReportQps) / 1000L), maxLogSingleReportSize);
            pickNumber = Math.min(slsLogBuffer.size(), pickNumber);
            List<LogItem> logItems = new ArrayList<LogItem>((int)pickNumber);
            for (int i = 0; i < pickNumber && !slsLogBuffer.isEmpty(); i++) {
                // Takes items from the high-priority end, so lower-priority items stay buffered
                // when the batch is limited.
                LogPriorityBufferItem logPriorityBufferItem = slsLogBuffer.pollLast();
                if (logPriorityBufferItem != null) {
                    logItems.add(logPriorityBufferItem.logItem);
                }
            }

            return logItems;
        }
    }

    @Override
    public void shutdown() {
        // Only the call that flips the flag from true goes on; a second call, or one made before
        // run() starts, returns at once.
        if (!running.getAndSet(false)) {
            return;
        }


        try {
            //wake up thread
            synchronized (slsLogBuffer) {
                // Wakes the loop from its wait so it sees the cleared flag after at most one more
                // round of polling and sending.
                slsLogBuffer.notifyAll();
            }
            // Waits up to five seconds for run() to count down the latch on exit.
            boolean await = shutdownCountDown.await(5, TimeUnit.SECONDS);
            if (!await) {
                logger.error("SlsLogReportManagerImpl shutdown timeout");
            }
        } catch (InterruptedException e) {
            logger.error("SlsLogReportManagerImpl shutdown InterruptedException,msg:{}", e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }



    public long getSlsLogSendPeriodMs() {
        return slsLogSendPeriodMs;
    }

    public long getSlsLogBufferMaxSize() {
        return slsLogBufferMaxSize;
    }


    public long getMaxLogReportQps() {
        return maxLogReportQps;
    }

    public long getMaxLogSingleReportSize() {
        return maxLogSingleReportSize;
    }

    public SlsLogLevel getReportRightNowLevel() {
        return reportRightNowLevel;
    }

    public long getMinWakeUpInterval() {
        return minWakeUpInterval;
    }

    @Override
    public AtomicLong getInterceptCounter() {
        return interceptCounter;
    }

    @Override
    public void setInterceptCounter(AtomicLong interceptCounter) {
        // Replaces the counter object itself, so callers holding the previous one stop seeing
        // updates; the other two setters behave the same way.
        this.interceptCounter = interceptCounter;
    }

    @Override
    public AtomicLong getSlsLogTotalFailCounter() {
        return slsLogTotalFailCounter;
    }

    @Override
    public void setSlsLogTotalFailCounter(AtomicLong slsLogTotalFailCounter) {
        this.slsLogTotalFailCounter = slsLogTotalFailCounter;
    }

    @Override
    public AtomicLong getSlsLogTotalSuccessCounter() {
        return slsLogTotalSuccessCounter;
    }

    @Override
    public void setSlsLogTotalSuccessCounter(AtomicLong slsLogTotalSuccessCounter) {
        this.slsLogTotalSuccessCounter = slsLogTotalSuccessCounter;
    }

    public int getCurrentBufferSize() {
        // Locks the buffer's monitor because TreeSet is not thread-safe.
        synchronized (slsLogBuffer) {
            return slsLogBuffer.size();
        }
    }
}
