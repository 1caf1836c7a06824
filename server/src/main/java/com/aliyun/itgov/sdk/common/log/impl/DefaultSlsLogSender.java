/*
 * Sends batches of LogItem to a log project through the Aliyun log service client. getInstance
 * validates the config and picks an endpoint. It probes every candidate first with a short
 * timeout, then again with a longer timeout and retries, and builds the Client on the first one
 * that answers. The project comes from the config, but the log store is always the class constant.
 */
package com.aliyun.itgov.sdk.common.log.impl;

import com.aliyun.itgov.sdk.common.log.SlsLoggerConfig;
import com.aliyun.itgov.sdk.common.log.service.SlsLogSender;
import com.aliyun.itgov.sdk.common.util.NetUtil;
import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;
import com.aliyun.openservices.log.request.PutLogsRequest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSlsLogSender implements SlsLogSender {

    /**
     * getInstance always writes to this store, whatever store name the config holds.
     */
    public static final String RAM_SDK_SLS_RELATED_DETAIL_LOG_STORE = "ram_auth_sdk_related_detail_log";
    private static final Logger logger = LoggerFactory.getLogger(DefaultSlsLogSender.class);

    private final Client slsClient;
    private final String slsProject;
    private final String slsLogStore;
    private final String emptyTopic = "";


    /**
     * These values are handed to NetUtil as the quick-probe timeout, the retry-probe timeout and
     * the retry count.
     */
    private static final int MAX_RETRY_TIME = 3;
    private static final int QUICK_TIMEOUT_MS = 200;
    private static final int RETRY_TIMEOUT_MS = 2 * 1000;

    public DefaultSlsLogSender(Client slsClient, String project, String logStore) {
        this.slsClient = slsClient;
        this.slsProject = project;
        this.slsLogStore = logStore;
    }

    public static SlsLogSender getInstance(SlsLoggerConfig config) throws LogException {
        String toUsedSlsEndpoint = checkSlsConfig(config);
        // Only the key id and project are logged, never the secret.
        logger.info("SlsLogInit createFromRamUrl slsConfig,akId:{},project:{}",
                config.getSlsAccessKeyId(), config.getSlsLogProjectName());
        Client client = new Client(toUsedSlsEndpoint,
                config.getSlsAccessKeyId(),
                config.getSlsAccessKeySecret());
        return new DefaultSlsLogSender(client,
                config.getSlsLogProjectName(),
                RAM_SDK_SLS_RELATED_DETAIL_LOG_STORE);
    }

    @Override
    public void sendLogs(List<LogItem> logs) throws LogException {
        // Each call sends the whole list as one request with an empty topic. Any LogException from
        // PutLogs goes to the caller.
        PutLogsRequest request = new PutLogsRequest(slsProject, slsLogStore, emptyTopic, logs);
        slsClient.PutLogs(request);
    }

    private static String checkSlsConfig(SlsLoggerConfig config) throws LogException {
        // A field that was never set is null here, so this check throws NullPointerException
        // instead of LogException.
        if (config.getSlsAccessKeyId().isEmpty()
                || config.getSlsAccessKeySecret().isEmpty()
                || config.getSlsLogProjectName().isEmpty()
                || config.getSlsLogStoreName().isEmpty()) {
            throw new LogException("initSlsError", "invalid auth sdk config", "");
        }
        List<String> slsEndpointList = config.getEndpointList();
        if (slsEndpointList == null || slsEndpointList.isEmpty()) {
            throw new LogException("initSlsError", "invalid auth sdk configExtra, slsEndpointList is null", "");
        }
        String toUsedSlsEndpoint = null;
        // List order sets priority, because the first endpoint that answers within 200 ms wins.
        for (String toTestSlsEndpoint : slsEndpointList) {
            logger.info("doing quick connection test to endpoint:{}", toTestSlsEndpoint);
            if (NetUtil.reachable(toTestSlsEndpoint, QUICK_TIMEOUT_MS)) {
                toUsedSlsEndpoint = toTestSlsEndpoint;
                break;
            }
        }
        // The slower retrying pass runs only when no endpoint passed the quick test. It probes the
        // endpoints again in the same order.
        if (toUsedSlsEndpoint == null) {
            for (String toTestSlsEndpoint : slsEndpointList) {
                logger.info("doing normal connection test to endpoint:{}", toTestSlsEndpoint);
                if (NetUtil.reachableWithRetry(toTestSlsEndpoint, RETRY_TIMEOUT_MS, MAX_RETRY_TIME)) {
                    toUsedSlsEndpoint = toTestSlsEndpoint;
                    break;
                }
            }
        }
        if (toUsedSlsEndpoint == null) {
            logger.warn("no reachable SlsEndpoint for select,please contact us");
            throw new LogException("initSlsError", "no reachable SlsEndpoint for select", "");
        } else {
            logger.info("the chosen reachable sls endpoint is {}", toUsedSlsEndpoint);
        }
        return toUsedSlsEndpoint;
    }
}
