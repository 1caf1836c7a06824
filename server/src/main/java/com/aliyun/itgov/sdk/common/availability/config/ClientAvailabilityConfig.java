/*
 * Holds the tuning values for one client's availability check (check interval, window count and
 * failure-rate threshold), with defaults of 1000 ms, 3 windows and 0.4. It also carries free-form
 * string extensions.
 */
package com.aliyun.itgov.sdk.common.availability.config;

import java.util.HashMap;
import java.util.Map;

public class ClientAvailabilityConfig {

    /**
     * 检测间隔（毫秒），默认1000
     */
    private Long intervalMs = 1000L;
    /**
     * 跳跃式窗口个数，默认3
     */
    private Integer windowCount = 3;
    /**
     * 失败率阈值，失败率（0-1）超过此值，则认为服务不可用
     */
    private Double failureRateThreshold = 0.4;

    /**
     * 扩展字段
     */
    private final Map<String, String> extend = new HashMap<>();

    /**
     * Copies the three settings and every extension entry into this object's own map, so later
     * addExtend calls on the copy leave the source untouched. A null argument throws
     * NullPointerException.
     */
    public ClientAvailabilityConfig(ClientAvailabilityConfig availabilityConfig){
        this.windowCount = availabilityConfig.getWindowCount();
        this.failureRateThreshold = availabilityConfig.getFailureRateThreshold();
        this.intervalMs = availabilityConfig.getIntervalMs();
        this.extend.putAll(availabilityConfig.extend);
    }

    public ClientAvailabilityConfig() {
    }

    /**
     * Returns null for a key that was never added.
     */
    public String getExtendByKey(String key) {
        return this.extend.get(key);
    }

    public void addExtend(String key, String value) {
        this.extend.put(key, value);
    }

    public Long getIntervalMs() {
        return intervalMs;
    }

    /**
     * The fields are boxed, so setters accept null and getters then return null; the service's
     * modifyConfig unboxes intervalMs for comparison, so it must be non-null there.
     */
    public void setIntervalMs(Long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public Integer getWindowCount() {
        return windowCount;
    }

    public void setWindowCount(Integer windowCount) {
        this.windowCount = windowCount;
    }

    public Double getFailureRateThreshold() {
        return failureRateThreshold;
    }

    public void setFailureRateThreshold(Double failureRateThreshold) {
        this.failureRateThreshold = failureRateThreshold;
    }

    @Override
    public String toString() {
        return "ClientAvailabilityConfig{" +
                "intervalMs=" + intervalMs +
                ", windowCount=" + windowCount +
                ", failureRateThreshold=" + failureRateThreshold +
                ", extend=" + extend +
                '}';
    }
}
