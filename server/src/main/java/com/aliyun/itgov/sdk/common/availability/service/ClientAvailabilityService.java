package com.aliyun.itgov.sdk.common.availability.service;

import com.aliyun.itgov.sdk.common.availability.ClientAvailabilityObserver;
import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.statistic.ClientStatistic;
import com.aliyun.itgov.sdk.common.availability.strategy.ClientAvailabilityStrategy;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * 描述：可用性服务
 */
public interface ClientAvailabilityService {

    /**
     * 获取可用性策略
     * @param clientId
     */
    ClientAvailabilityStrategy getStrategy(String clientId);


    /**
     * 观察者注册
     * @param observerList 观察者列表
     */
    void registerObserverList(List<ClientAvailabilityObserver> observerList);

    /**
     * 可用性
     * @param clientId
     * @return availability
     */
    boolean getAvailable(String clientId);

    /****************************************************************
     *                             可用性配置
     ****************************************************************/
    /**
     * 可用性配置修改
     * @param clientId
     * @param config
     */
    void modifyConfig(String clientId, ClientAvailabilityConfig config);

    /**
     * 客户端容错
     * @param clientId
     * @return isFailTolerance
     */
    boolean isFailTolerance(String clientId);

    /**
     * 修改容错开关
     * @param clientId
     * @param isEnable
     */
    void modifyFailToleranceSwitch(String clientId, boolean isEnable);


    /****************************************************************
     *                             可用性记录
     ****************************************************************/
    /**
     * 记录成功
     * @param clientId
     * @param elapsedTimeMs
     */
    void recordSuccess(String clientId, long elapsedTimeMs);

    /**
     * 记录异常
     * @param clientId
     * @param elapsedTimeMs
     */
    void recordException(String clientId, long elapsedTimeMs);


    /**
     *  记录可用性
     * @param clientId
     * @param callable
     * @param <V>
     * @return result
     * @throws Exception
     */
    <V> V record(String clientId, Callable<V> callable) throws Exception;

    /**
     * 状态展示
     * @param clientId
     * @return clientStatistic
     */
    ClientStatistic showStatistic(String clientId);

}
