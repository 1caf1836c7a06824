/*
 * Makes health probes the sole source of statistics: needCallCheckHealth returns true, so every
 * computeStatus runs checkHealth whatever the current verdict. The public recording methods throw
 * UnsupportedOperationException, yet probe results still reach the counters because the parent
 * records them through its statistics field directly.
 */
package com.aliyun.itgov.sdk.common.availability.strategy;

import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.statistic.SimpleStatistics;

import java.util.concurrent.Callable;

public class SimpleClientAvailabilityStrategy extends DefaultClientAvailabilityStrategy {
    public SimpleClientAvailabilityStrategy(String clientId,
                                            ClientAvailabilityConfig configInput,
                                            CheckHealthCaller checkHealthCaller) {
        super(clientId, configInput, new SimpleStatistics(), checkHealthCaller);
    }

    @Override
    protected boolean needCallCheckHealth() {
        return true;
    }

    @Override
    public void recordSuccess(long elapsedTime) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <V> V record(Callable<V> callable) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void recordException(long elapsedTime) {
        throw new UnsupportedOperationException();
    }
}
