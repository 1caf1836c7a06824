/*
 * Decides whether a client is available by snapshotting cumulative call statistics and comparing
 * failure rates between consecutive snapshots. computeStatus drives everything: it applies any
 * pending config, runs a health probe when needed, appends a snapshot to a bounded window,
 * recomputes the verdict once the window is full, and notifies observers only when the verdict
 * flips. The recording methods delegate to the wrapped statistics, whose counters keep growing
 * across config changes while only the snapshot window is cleared. The observer list and the
 * availability and fail-tolerance flags sit in atomic fields.
 */
package com.aliyun.itgov.sdk.common.availability.strategy;

import com.aliyun.itgov.sdk.common.availability.ClientAvailabilityObserver;
import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.statistic.AbstractStatistics;
import com.aliyun.itgov.sdk.common.availability.statistic.ClientStatistic;
import com.aliyun.itgov.sdk.common.availability.statistic.SimpleStatistics;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClientAvailabilityStrategy implements ClientAvailabilityStrategy {

    private final static Logger logger = LoggerFactory
        .getLogger(DefaultClientAvailabilityStrategy.class);

    /**
     * Copy-on-write: this class only ever swaps the reference to a whole unmodifiable list, so
     * callObserver can iterate the list it read without a lock.
     */
    private final AtomicReference<List<ClientAvailabilityObserver>> observers =
        new AtomicReference<List<ClientAvailabilityObserver>>(Collections
            .<ClientAvailabilityObserver>emptyList());

    /**
     * Latest config requested through modifyConfig; it takes effect only when computeStatus next
     * compares it with configSnapshot.
     */
    private final AtomicReference<ClientAvailabilityConfig> config =
        new AtomicReference<ClientAvailabilityConfig>(null);

    /**
     * Sliding window of cumulative snapshots, oldest first, at most windowCount + 1 long; N + 1
     * snapshots give N intervals.
     */
    protected final LinkedList<ClientStatistic> sampleItemCache;

    /**
     * Config in force for sampling; it stays null until the first computeStatus, and the window
     * size and threshold are read from it, so checkConfigChange must run before any sampling.
     */
    protected ClientAvailabilityConfig configSnapshot = null;

    /**
     * 当且仅当当前统计采样中可用
     */
    protected final AtomicBoolean clientAvailable = new AtomicBoolean(true);

    /**
     * 容错开关
     */
    protected final AtomicBoolean failToleranceSwitch = new AtomicBoolean(true);

    protected final AbstractStatistics statistics;

    protected final String clientId;

    protected final CheckHealthCaller checkHealthCaller;

    public DefaultClientAvailabilityStrategy(String clientId, ClientAvailabilityConfig configInput,
        CheckHealthCaller checkHealthCaller) {
        this(clientId, configInput, checkHealthCaller, Lists.newArrayList(Exception.class));
    }

    public DefaultClientAvailabilityStrategy(String clientId, ClientAvailabilityConfig configInput,
        CheckHealthCaller checkHealthCaller,
        List<Class<? extends Exception>> failureExceptionClazz) {
        this(clientId, configInput, new SimpleStatistics(failureExceptionClazz), checkHealthCaller);
    }

    public DefaultClientAvailabilityStrategy(String clientId, ClientAvailabilityConfig configInput,
        AbstractStatistics statistics, CheckHealthCaller checkHealthCaller) {
        this.statistics = statistics;
        this.clientId = clientId;
        // A new instance is stored, so it differs by reference from the null configSnapshot and
        // the first computeStatus resets the window and adopts it.
        this.config.set(new ClientAvailabilityConfig(configInput));
        this.sampleItemCache = new LinkedList<ClientStatistic>();
        this.checkHealthCaller = checkHealthCaller;
    }

    @Override
    public void computeStatus() {
        boolean before = clientAvailable.get();
        // Config is applied before sampling so the window size and threshold used in this pass
        // come from one snapshot.
        checkConfigChange();
        checkClientAvailable();
        boolean after = clientAvailable.get();
        callObserver(before, after);
    }

    private void callObserver(boolean before, boolean after) {
        // XOR is true only when the verdict changed, so observers hear about transitions, not
        // every recomputation.
        if (before ^ after) {
            List<ClientAvailabilityObserver> observerList = observers.get();
            for (ClientAvailabilityObserver observer : observerList) {
                try {
                    observer.onUpdate(after, isFailTolerance());
                } catch (Exception e) {
                    logger.error(
                        "observer call back error,observerClass:{}, clientType:{}, clientAvailable:{}, errMsg:{}",
                        observer.getClass(), observer.getClientId(), after, e.getMessage(), e);
                }
            }
        }
    }

    protected void checkConfigChange() {
        ClientAvailabilityConfig clientAvailabilityConfig = config.get();
        // Reference comparison: every modifyConfig stores a fresh instance, so any call resets the
        // window, even when the values are equal.
        if (clientAvailabilityConfig != configSnapshot) {
            // Only the snapshot window is cleared; the underlying counters keep their totals,
            // which does not skew the verdict because availability uses differences between
            // snapshots.
            reset();
            this.configSnapshot = clientAvailabilityConfig;
        }
    }

    /**
     * 采样计算
     */
    private void checkClientAvailable() {
        // While the client is marked unavailable a health probe runs and its outcome is fed into
        // the statistics, so later intervals have calls to rate even when nothing else records
        // any.
        if (needCallCheckHealth()) {
            long old = System.currentTimeMillis();
            boolean health = false;
            try {
                health = checkHealthCaller.checkHealth();
            } catch (Exception e) {
                logger.error("checkHealthCaller.checkHealth error,errMsg:{}", e.getMessage(), e);
            }
            long useTime = System.currentTimeMillis() - old;
            if (health) {
                statistics.recordSuccess(useTime);
            } else {
                statistics.recordException(useTime);
            }
        }
        sampling();
        // Until the window is full the previous verdict is kept; with windowCount 3, four
        // snapshots are needed, so the first three calls after a reset only collect.
        if (sampleItemCache.size() < getNeedSampleItemSize()) {
            return;
        }
        clientAvailable.set(computeAvailability(sampleItemCache));
    }

    protected boolean needCallCheckHealth() {
        return !clientAvailable.get();
    }

    private void sampling() {
        // Evicts the oldest snapshot before adding, so the window never grows past windowCount +
        // 1.
        if (sampleItemCache.size() >= getNeedSampleItemSize()) {
            sampleItemCache.poll();
        }
        ClientStatistic status = statistics.show();
        sampleItemCache.add(status);
        logger.debug("current clientAvailable:{},add sample item:{}", clientAvailable.get(),
            status);
    }

    /**
     * 计算可用性,任一相邻采样区间的失败比率小于阈值即可用
     *
     * @param statisticsList
     * @return
     */
    protected boolean computeAvailability(List<ClientStatistic> statisticsList) {
        // One rate per adjacent pair of snapshots. With threshold 0.5 and cumulative (total,
        // failures) snapshots (10,1), (20,1), (30,9), (40,19), the interval rates are 0/10 = 0,
        // 8/10 = 0.8 and 10/10 = 1.0; the first is below 0.5, so the client is available. It
        // becomes unavailable only when every interval reaches the threshold.
        double failureRates[] = new double[statisticsList.size() - 1];
        for (int i = 0; i < statisticsList.size() - 1; i++) {
            long firstTotalCount = statisticsList.get(i).totalCount();
            long firstFailureCount = statisticsList.get(i).failureCount();
            long secondTotalCount = statisticsList.get(i + 1).totalCount();
            long secondFailureCount = statisticsList.get(i + 1).failureCount();

            long totalCount = secondTotalCount - firstTotalCount;
            long failureCount = secondFailureCount - firstFailureCount;
            //当总数为0，视为可用
            if (totalCount == 0) {
                failureRates[i] = 0;
            } else {
                failureRates[i] = ((double) failureCount) / totalCount;
            }
        }
        for (int i = 0; i < statisticsList.size() - 1; i++) {
            // Strictly less than: a rate exactly equal to the threshold counts against
            // availability.
            if (failureRates[i] < this.configSnapshot.getFailureRateThreshold()) {
                return true;
            }
        }
        return false;
    }

    public void addObserverList(List<ClientAvailabilityObserver> lst) {
        List<ClientAvailabilityObserver> newObservers, clientObserversOld;
        // Retries when another thread swapped the list between get and compareAndSet, so
        // concurrent additions are not lost.
        do {
            clientObserversOld = observers.get();
            ArrayList<ClientAvailabilityObserver> availabilityObservers = new ArrayList<ClientAvailabilityObserver>(
                clientObserversOld.size() + lst.size());
            availabilityObservers.addAll(clientObserversOld);
            availabilityObservers.addAll(lst);
            newObservers = Collections.unmodifiableList(availabilityObservers);
        } while (!observers.compareAndSet(clientObserversOld, newObservers));
    }

    public void setObserverList(List<ClientAvailabilityObserver> lst) {
        // unmodifiableList wraps without copying, so later edits to lst by its owner still show
        // through.
        observers.set(Collections.unmodifiableList(lst));
    }

    public List<ClientAvailabilityObserver> getObserverList() {
        return observers.get();
    }

    public void modifyConfig(ClientAvailabilityConfig configInput) {
        config.set(new ClientAvailabilityConfig(configInput));
    }

    private int getNeedSampleItemSize() {
        // One more snapshot than windowCount, since N intervals need N + 1 end points.
        return configSnapshot.getWindowCount() + 1;
    }

    protected void reset() {
        sampleItemCache.clear();
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public boolean isFailTolerance() {
        return failToleranceSwitch.get();
    }

    public void modifyFailToleranceSwitch(boolean isEnable) {
        failToleranceSwitch.set(isEnable);
    }

    public long getIntervalMs() {
        // Reads the latest requested config rather than configSnapshot, so a new interval is
        // visible before computeStatus applies it.
        return config.get().getIntervalMs();
    }

    @Override
    public void recordSuccess(long elapsedTime) {
        statistics.recordSuccess(elapsedTime);
    }

    @Override
    public <V> V record(Callable<V> callable) throws Exception {
        return statistics.record(callable);
    }

    @Override
    public void recordException(long elapsedTime) {
        statistics.recordException(elapsedTime);
    }

    @Override
    public ClientStatistic show() {
        return statistics.show();
    }

    @Override
    public boolean getAvailable() {
        return clientAvailable.get();
    }
}
