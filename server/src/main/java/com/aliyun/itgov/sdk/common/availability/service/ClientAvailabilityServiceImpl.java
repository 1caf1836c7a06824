/*
 * Keeps one availability strategy per client id and runs each strategy's computeStatus on a shared
 * scheduled pool. Queries, configuration changes, observer registration and call recording are
 * routed to the strategy found by id. Each map entry pairs the strategy with its scheduled task,
 * so that re-registration, logout and shutdown can cancel it. Observers can only be added after
 * registration; every other lookup of an unknown id logs an error and falls back to false, null, a
 * no-op or, for record, a plain call. After shutdown the executor rejects new schedules, so the
 * instance cannot register clients again.
 */
package com.aliyun.itgov.sdk.common.availability.service;

import com.alibaba.fastjson.JSON;
import com.aliyun.itgov.sdk.common.availability.ClientAvailabilityObserver;
import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.statistic.ClientStatistic;
import com.aliyun.itgov.sdk.common.availability.strategy.ClientAvailabilityStrategy;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：可用性服务实现
 */
public class ClientAvailabilityServiceImpl implements ClientAvailabilityService,ClientAvailabilityRegisterService {


    private static final Logger logger = LoggerFactory.getLogger(ClientAvailabilityServiceImpl.class);

    /**
     * Guava fills %d with a per-factory counter starting at 0, giving thread names such as
     * ClientAvailabilityService-pool-0.
     */
    private static final String CLIENT_AVAILABILITY_SERVICE_POOL = "ClientAvailabilityService-pool-%d";

    /**
     * Initial delay before the first computeStatus of every newly registered or re-registered
     * client.
     */
    private int taskDelayMs = 5000;

    /**
     * Daemon threads are shared by all clients; with the default single core thread, all
     * computeStatus runs execute one after another.
     */
    private final ScheduledThreadPoolExecutor availabilityObserveTaskExecutor;

    /**
     * Keyed by client id; registerClient and shutdown serialise their changes by synchronizing on
     * this map.
     */
    protected final Map<String, ClientAvailabilityEntry> clientAvailabilityStrategyMap = new ConcurrentHashMap<>();


    public ClientAvailabilityServiceImpl() {
        this(5000, 1);
    }

    public ClientAvailabilityServiceImpl(int taskDelayMs) {
        this(taskDelayMs, 1);
    }

    public ClientAvailabilityServiceImpl(int taskDelayMs, int corePoolSize) {
        this.taskDelayMs = taskDelayMs;
        availabilityObserveTaskExecutor = new ScheduledThreadPoolExecutor(corePoolSize,
                new ThreadFactoryBuilder().setNameFormat(CLIENT_AVAILABILITY_SERVICE_POOL).setDaemon(true).build());
    }

    public int getTaskDelayMs() {
        return taskDelayMs;
    }


    /**
     * Binds a strategy to the future of its periodic task, so that task can be cancelled when the
     * id is replaced or removed.
     */
    protected static class ClientAvailabilityEntry {

        private final String clientId;
        private final ClientAvailabilityStrategy strategy;
        private final ScheduledFuture<?> scheduledFuture;

        public ClientAvailabilityEntry(String clientId, ClientAvailabilityStrategy strategy, ScheduledFuture<?> scheduledFuture) {
            this.clientId = clientId;
            this.strategy = strategy;
            this.scheduledFuture = scheduledFuture;
        }

        public ClientAvailabilityStrategy getStrategy() {
            return strategy;
        }

        public ScheduledFuture<?> getScheduledFuture() {
            return scheduledFuture;
        }

        public String getClientId() {
            return clientId;
        }
    }


    @Override
    public void registerClient(final ClientAvailabilityStrategy clientAvailabilityStrategy) {
        // Holding the map's lock makes the lookup, cancel, reschedule and put one step with
        // respect to other registrations and shutdown.
        synchronized (clientAvailabilityStrategyMap) {
            ClientAvailabilityEntry availabilityEntry = clientAvailabilityStrategyMap.get(clientAvailabilityStrategy.getClientId());
            ClientAvailabilityStrategy oldStrategy = null;
            if (null != availabilityEntry) {
                logger.warn("ClientType:{} already exists", clientAvailabilityStrategy.getClientId());
                ScheduledFuture<?> scheduledFuture = availabilityEntry.getScheduledFuture();
                oldStrategy = availabilityEntry.getStrategy();
                // cancel(true) also interrupts a computeStatus that is running at that moment.
                scheduledFuture.cancel(true);
            }
            // With a fixed delay, the interval counts from the end of one run to the start of the
            // next. With taskDelayMs 5000 and an interval of 1000, the first run comes about 5000
            // ms after registration, then 1000 ms after each run finishes. If computeStatus
            // throws, the executor suppresses all later runs of this task.
            ScheduledFuture<?> scheduledFuture = availabilityObserveTaskExecutor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    clientAvailabilityStrategy.computeStatus();
                }
            }, taskDelayMs, clientAvailabilityStrategy.getIntervalMs(), TimeUnit.MILLISECONDS);

            // When modifyConfig re-registers the same strategy object, old and new are one
            // instance, and the list is handed back to itself.
            if (oldStrategy != null) {
                // 上一个注册的策略中的监听器列表发给新策略
                clientAvailabilityStrategy.setObserverList(oldStrategy.getObserverList());
            }

            ClientAvailabilityEntry entry = new ClientAvailabilityEntry(clientAvailabilityStrategy.getClientId(), clientAvailabilityStrategy, scheduledFuture);
            // put replaces any previous entry for this id, whose task was cancelled above.
            clientAvailabilityStrategyMap.put(entry.getClientId(), entry);
        }
    }

    @Override
    public void logoutClient(String clientId) {
        // Removing first means lookups stop finding the client before its task is cancelled; an
        // unknown id is ignored.
        ClientAvailabilityEntry availabilityEntry = clientAvailabilityStrategyMap.remove(clientId);
        if (null == availabilityEntry) {
            return;
        }
        availabilityEntry.getScheduledFuture().cancel(true);
    }

    @Override
    public void shutdown() {
        synchronized (clientAvailabilityStrategyMap) {
            // logoutClient removes keys while this loop iterates; the ConcurrentHashMap key-set
            // iterator is weakly consistent and does not throw ConcurrentModificationException.
            for (String key : clientAvailabilityStrategyMap.keySet()) {
                logoutClient(key);
            }
            clientAvailabilityStrategyMap.clear();
            // shutdownNow interrupts running tasks and drops queued ones; later
            // scheduleWithFixedDelay calls are rejected with RejectedExecutionException.
            availabilityObserveTaskExecutor.shutdownNow();
        }
    }

    @Override
    public ClientAvailabilityStrategy getStrategy(String clientId) {
        ClientAvailabilityEntry entry = clientAvailabilityStrategyMap.get(clientId);
        if (entry == null) {
            logger.error("getAvailable,ClientType:{} does not exist.current clientTypeSet:{}.", clientId,
                    JSON.toJSONString(clientAvailabilityStrategyMap.keySet()));
            // Returns null for an unregistered id, after logging the id together with the
            // registered key set as JSON.
            return null;
        }
        return entry.getStrategy();
    }

    @Override
    public void registerObserverList(List<ClientAvailabilityObserver> observers) {
        // Groups observers by their client id so each strategy receives one addObserverList call.
        // For example, observers for A, A and B become A with two and B with one. Duplicates are
        // kept, and an empty list does nothing.
        HashMap<String, List<ClientAvailabilityObserver>> hashMap = new HashMap<String, List<ClientAvailabilityObserver>>();
        for (ClientAvailabilityObserver observer : observers) {
            String clientId = observer.getClientId();
            if (!hashMap.containsKey(clientId)) {
                hashMap.put(clientId, new ArrayList<ClientAvailabilityObserver>());
            }
            hashMap.get(clientId).add(observer);
        }
        for (Map.Entry<String, List<ClientAvailabilityObserver>> entry : hashMap.entrySet()) {
            String key = entry.getKey();
            ClientAvailabilityEntry availabilityEntry = clientAvailabilityStrategyMap.get(key);
            if (availabilityEntry == null) {
                // Groups are visited in HashMap order, so any groups handled before an
                // unregistered id is reached stay added when this exception is thrown.
                throw new RuntimeException("Client:" + key + " has not register yet,please call registerClient first.");
            }
            availabilityEntry.getStrategy().addObserverList(entry.getValue());
        }
    }

    @Override
    public boolean getAvailable(String clientId) {
        ClientAvailabilityEntry entry = clientAvailabilityStrategyMap.get(clientId);
        if (null == entry) {
            logger.error("getAvailable,ClientType:{} does not exist.current clientTypeSet:{}.", clientId,
                    JSON.toJSONString(clientAvailabilityStrategyMap.keySet()));
            // An unknown client reads as unavailable.
            return false;
        }
        return entry.getStrategy().getAvailable();
    }

    @Override
    public void modifyConfig(String clientId, ClientAvailabilityConfig config) {
        ClientAvailabilityEntry entry = clientAvailabilityStrategyMap.get(clientId);
        if (null == entry) {
            logger.error("modifyConfig,ClientType:{} does not exist.current clientTypeSet:{}.", clientId,
                    JSON.toJSONString(clientAvailabilityStrategyMap.keySet()));
            return;
        }
        // The old interval is read before the new config is applied, so the comparison can detect
        // an interval change.
        long oldIntervalMs = entry.getStrategy().getIntervalMs();
        entry.getStrategy().modifyConfig(config);
        if (oldIntervalMs != config.getIntervalMs()) {
            // Re-registering the same strategy cancels its task and schedules a new one from
            // getIntervalMs, read again after modifyConfig. This also restarts the initial
            // taskDelayMs wait and logs the already-exists warning. For example, changing 1000 to
            // 2000 reschedules, while 1000 to 1000 does not.
            registerClient(entry.getStrategy());
        }
    }

    @Override
    public boolean isFailTolerance(String clientId) {
        ClientAvailabilityEntry entry = clientAvailabilityStrategyMap.get(clientId);
        if (null == entry) {
            logger.error("modifyConfig,ClientType:{} does not exist.current clientTypeSet:{}.", clientId,
                    JSON.toJSONString(clientAvailabilityStrategyMap.keySet()));
            // An unknown client reads as having fault tolerance off.
            return false;
        }
        return entry.getStrategy().isFailTolerance();
    }

    @Override
    public void modifyFailToleranceSwitch(String clientId, boolean isEnable) {
        ClientAvailabilityEntry entry = clientAvailabilityStrategyMap.get(clientId);
        if (null == entry) {
            logger.error("modifyConfig,ClientType:{} does not exist.current clientTypeSet:{}.", clientId,
                    JSON.toJSONString(clientAvailabilityStrategyMap.keySet()));
            return;
        }
        entry.getStrategy().modifyFailToleranceSwitch(isEnable);
    }

    @Override
    public void recordSuccess(String clientId, long elapsedTimeMs) {
        ClientAvailabilityEntry entry = clientAvailabilityStrategyMap.get(clientId);
        if (null == entry) {
            logger.error("modifyConfig,ClientType:{} does not exist.current clientTypeSet:{}.", clientId,
                    JSON.toJSONString(clientAvailabilityStrategyMap.keySet()));
            // Outcomes for an unknown client are logged and dropped.
            return;
        }
        entry.getStrategy().recordSuccess(elapsedTimeMs);
    }

    @Override
    public void recordException(String clientId, long elapsedTimeMs) {
        ClientAvailabilityEntry entry = clientAvailabilityStrategyMap.get(clientId);
        if (null == entry) {
            logger.error("modifyConfig,ClientType:{} does not exist.current clientTypeSet:{}.", clientId,
                    JSON.toJSONString(clientAvailabilityStrategyMap.keySet()));
            return;
        }
        entry.getStrategy().recordException(elapsedTimeMs);
    }

    @Override
    public <V> V record(String clientId, Callable<V> callable) throws Exception{
        ClientAvailabilityEntry entry = clientAvailabilityStrategyMap.get(clientId);
        if (null == entry) {
            logger.error("modifyConfig,ClientType:{} does not exist.current clientTypeSet:{}.", clientId,
                    JSON.toJSONString(clientAvailabilityStrategyMap.keySet()));
            // For an unknown client the callable still runs, unrecorded, and its result or
            // exception passes straight to the caller.
            return callable.call();
        }
        return entry.getStrategy().record(callable);
    }

    @Override
    public ClientStatistic showStatistic(String clientId) {
        ClientAvailabilityEntry entry = clientAvailabilityStrategyMap.get(clientId);
        if (null == entry) {
            logger.error("modifyConfig,ClientType:{} does not exist.current clientTypeSet:{}.", clientId,
                    JSON.toJSONString(clientAvailabilityStrategyMap.keySet()));
            // An unknown client yields null.
            return null;
        }
        return entry.getStrategy().show();
    }


}
