/*
 * Sends one batch of log items; a LogException counts the whole batch as failed in the reporter.
 */
package com.aliyun.itgov.sdk.common.log.service;

import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;

import java.util.List;

public interface SlsLogSender {

    void sendLogs(List<LogItem> logItems) throws LogException;


}
