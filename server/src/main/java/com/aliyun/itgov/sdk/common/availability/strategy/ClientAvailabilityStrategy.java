/*
 * Extends the call-statistics contract with an availability verdict that implementations derive
 * from those statistics when computeStatus runs, and with observers told about that verdict. It
 * also exposes a fail-tolerance switch, a polling interval and a replaceable config, whose
 * replacement is documented to clear cached samples.
 */
package com.aliyun.itgov.sdk.common.availability.strategy;

import com.aliyun.itgov.sdk.common.availability.ClientAvailabilityObserver;
import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.statistic.AbstractStatistics;

import java.util.List;

/**
 * 客户端可用性策略
 *
 */
public interface ClientAvailabilityStrategy extends AbstractStatistics {

    /**
     * 获取可用性
     *
     * @return
     */
    boolean getAvailable();

    /**
     * 计算状态
     */
    void computeStatus();

    /**
     * 添加观察者列表
     *
     * @param lst
     */
    void addObserverList(List<ClientAvailabilityObserver> lst);

    /**
     * 设置观察者
     *
     * @param lst
     */
    void setObserverList(List<ClientAvailabilityObserver> lst);

    /**
     * 获取当前观察者列表
     *
     * @return
     */
    List<ClientAvailabilityObserver> getObserverList();

    String getClientId();

    boolean isFailTolerance();

    /**
     * 修改是否打开容错开关
     *
     * @param enable
     */
    void modifyFailToleranceSwitch(boolean enable);

    long getIntervalMs();

    /**
     * 修改配置，统计缓存将被清空
     *
     * @param configInput 配置
     */
    void modifyConfig(ClientAvailabilityConfig configInput);
}
