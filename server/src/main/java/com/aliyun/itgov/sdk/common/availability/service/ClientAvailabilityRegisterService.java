package com.aliyun.itgov.sdk.common.availability.service;

import com.aliyun.itgov.sdk.common.availability.strategy.ClientAvailabilityStrategy;

/**
 * 描述：可用性注册服务
 */
public interface ClientAvailabilityRegisterService {

    /**
     *  注册监控上报
     * @param availabilityStrategy 策略
     */
    void registerClient(ClientAvailabilityStrategy availabilityStrategy);

    /**
     * 取消注册
     * @param clientId
     */
    void logoutClient(String clientId);

    /**
     * 注销删除
     */
    void shutdown();
}
