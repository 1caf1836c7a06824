package com.aliyun.itgov.sdk.common.availability;

/**
 * 描述：可用性接口
 */
public interface ClientAvailabilityObserver {

    /**
     * 获取客户端类型
     * @return ClientType
     */
    String getClientId();

    /**
     * 可用性状态变更回调
     * @param isAvailable 可用性
     * @param isFailTolerance 容错开关
     */
    void onUpdate(boolean isAvailable,boolean isFailTolerance);


}
