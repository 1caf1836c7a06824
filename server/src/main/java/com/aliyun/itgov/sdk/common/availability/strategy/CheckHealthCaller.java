/*
 * Supplies an on-demand health probe; true means the client is healthy.
 */
package com.aliyun.itgov.sdk.common.availability.strategy;

public interface CheckHealthCaller {
    boolean checkHealth();
}
