package com.aliyun.itgov.sdk.common.log.service;

import com.aliyun.itgov.sdk.common.log.util.SlsLogLevel;
import com.aliyun.openservices.log.common.LogItem;

/**
 * run() must be started on its own thread before asyncSubmit accepts anything.
 */
public interface SlsLogReporter extends Runnable {


    /**
     * async submit log
     * @param level log level
     * @param logItem log item
     * @return success:true, failure:false
     */
    boolean asyncSubmit(SlsLogLevel level, LogItem logItem);


    /**
     * shutdown reporter
     */
    void shutdown();


}
