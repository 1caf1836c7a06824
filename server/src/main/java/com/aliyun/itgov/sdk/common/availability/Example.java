/*
 * Shows two ways to wire a client into the availability service: build a config, wrap it in a
 * strategy with a health-check callback, register the strategy, then query availability and fault
 * tolerance and attach observers. The calls must run in this order, since registerObserverList
 * throws for any client id that is not yet registered. The second example also records call
 * outcomes into the statistics object that its strategy was built with.
 */
package com.aliyun.itgov.sdk.common.availability;

import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityServiceImpl;
import com.aliyun.itgov.sdk.common.availability.statistic.SimpleStatistics;
import com.aliyun.itgov.sdk.common.availability.strategy.CheckHealthCaller;
import com.aliyun.itgov.sdk.common.availability.strategy.DefaultClientAvailabilityStrategy;
import com.aliyun.itgov.sdk.common.availability.strategy.SimpleClientAvailabilityStrategy;
import com.google.common.collect.Lists;

class Example {

    public static void example1(String[] args){
        final String clientId = "SimpleTest";
        ClientAvailabilityServiceImpl clientAvailabilityService = new ClientAvailabilityServiceImpl();
        ClientAvailabilityConfig clientAvailabilityConfig = new ClientAvailabilityConfig();
        clientAvailabilityConfig.setWindowCount(4);
        clientAvailabilityConfig.setIntervalMs(1000L);
        // The id given to the strategy must equal clientId, because the service keys its map by
        // the strategy's getClientId and the later lookups use clientId.
        SimpleClientAvailabilityStrategy availabilityStrategy = new SimpleClientAvailabilityStrategy("SimpleTest",clientAvailabilityConfig,
                new CheckHealthCaller() {
                    @Override
                    public boolean checkHealth() {
                        /**
                         * 实现{@link CheckHealthCaller#checkHealth()}接口，返回当前服务是否健康
                         */
                        return true;
                    }
                }
        );
        clientAvailabilityService.registerClient(availabilityStrategy);
        // Both results are discarded here; for an unregistered id each of these calls would log an
        // error and return false.
        clientAvailabilityService.getAvailable(clientId);
        clientAvailabilityService.isFailTolerance(clientId);
        // The observer's getClientId decides which registered strategy receives it; an id with no
        // registered strategy makes this call throw a RuntimeException.
        clientAvailabilityService.registerObserverList(Lists.newArrayList(new ClientAvailabilityObserver() {
            @Override
            public String getClientId() {
                return "SimpleTest";
            }

            @Override
            public void onUpdate(boolean isAvailable, boolean isFailTolerance) {

            }
        }));
    }

    public static void example2(String[] args) {
        final String clientId = "Test";
        ClientAvailabilityServiceImpl clientAvailabilityService = new ClientAvailabilityServiceImpl();
        ClientAvailabilityConfig clientAvailabilityConfig = new ClientAvailabilityConfig();
        clientAvailabilityConfig.setFailureRateThreshold(0.4);
        clientAvailabilityConfig.setWindowCount(4);
        clientAvailabilityConfig.setIntervalMs(1000L);
        // This same instance is passed to the strategy below and is also recorded into directly
        // further down.
        SimpleStatistics simpleStatistics = new SimpleStatistics();
        DefaultClientAvailabilityStrategy availabilityStrategy = new DefaultClientAvailabilityStrategy(clientId, clientAvailabilityConfig,
                simpleStatistics,
                new CheckHealthCaller() {
                    @Override
                    public boolean checkHealth() {
                        /**
                         * 实现{@link CheckHealthCaller#checkHealth()}接口，返回当前服务是否健康
                         */
                        return true;
                    }
                }
        );
        clientAvailabilityService.registerClient(availabilityStrategy);

        // Elapsed time is wall-clock milliseconds since begin; with no work in between, it is
        // close to 0.
        long begin = System.currentTimeMillis();
        try {
            // This records on the statistics object itself rather than through the service's
            // recordSuccess, which would look up the strategy by clientId. The catch branch
            // records the same elapsed value as an exception instead.
            simpleStatistics.recordSuccess(System.currentTimeMillis()-begin);
        } catch (Exception e) {
            simpleStatistics.recordException(System.currentTimeMillis()-begin);
        }

        clientAvailabilityService.getAvailable(clientId);
        clientAvailabilityService.isFailTolerance(clientId);
        clientAvailabilityService.registerObserverList(Lists.newArrayList(new ClientAvailabilityObserver() {
            @Override
            public String getClientId() {
                return "Test";
            }

            @Override
            public void onUpdate(boolean isAvailable, boolean isFailTolerance) {

            }
        }));
    }

}
