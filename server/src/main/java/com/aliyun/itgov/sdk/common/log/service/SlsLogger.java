/*
 * Logging API that takes a message, plus a level and remark in the general form or a Throwable in
 * one error form; every call returns a boolean.
 */
package com.aliyun.itgov.sdk.common.log.service;

import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;

public interface SlsLogger {
    boolean log(String message, String remark);

    boolean log(SlsLogLevel level, String message, String remark);

    boolean error(String message);

    boolean error(String message, Throwable e);

    boolean warn(String message);

    boolean info(String message);

    boolean debug(String message);

    boolean trace(String message);
}
