/*
 * Adds setters for the calling class, a version string, the reporter that receives submissions and
 * a minimum level.
 */
package com.aliyun.itgov.sdk.common.log.service;

import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;

public interface WildSlsLogger extends SlsLogger {


    void setCurrentClass(Class<?> clazz);

    void setVersion(String version);

    void setSlsLogReporter(SlsLogReporter slsLogReportManager);

    void setMinLogLevel(SlsLogLevel minLogLevel);
}
