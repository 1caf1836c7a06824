/*
 * Tests whether an endpoint accepts HTTPS connections by prefixing the scheme, opening a
 * URLConnection with a connect timeout and calling connect. One method tries once; the other
 * repeats up to a given count. Any exception is logged at info level and reported as false, so
 * callers never see the cause.
 */
package com.aliyun.itgov.sdk.common.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtil {
    private static Logger logger = LoggerFactory.getLogger(NetUtil.class);

    private static final String HTTPS_PROTOCOL= "https://";

    public static boolean reachable(String endpoint, int timeout) {
        boolean checkResult = false;
        String urlAddress = HTTPS_PROTOCOL + endpoint;
        try{
            URL url =  new URL(urlAddress);

            URLConnection co = url.openConnection();
            // The timeout is in milliseconds and bounds only connection setup; zero means wait
            // indefinitely.
            co.setConnectTimeout(timeout);
            co.connect();
            // Disconnecting right away frees the connection, because reachability only needs
            // connect to succeed.
            if (co instanceof HttpURLConnection) ((HttpURLConnection) co).disconnect();
            checkResult = true;
        }catch(Exception e){
            logger.info("endpoint:{} connection test error: {},{}",
                    urlAddress, e.getClass().getName(), e.getMessage());
        }
        return checkResult;
    }

    public static boolean reachableWithRetry(String endpoint, int timeout, int retryTimes) {
        boolean checkResult = false;
        String urlAddress = HTTPS_PROTOCOL + endpoint;
        // Attempts run back to back with no pause; a retryTimes of zero or less makes no attempt
        // and returns false.
        for (int i=0; i < retryTimes;i++) {
            try{
                URL url =  new URL(urlAddress);

                URLConnection co = url.openConnection();
                co.setConnectTimeout(timeout);
                co.connect();
                if (co instanceof HttpURLConnection) ((HttpURLConnection) co).disconnect();
                return true;
            }catch(Exception e){
                logger.info("endpoint:{} connection test error: {},{}",
                        urlAddress, e.getClass().getName(), e.getMessage());

                // A host name that fails to resolve is treated as final, so the remaining attempts
                // are skipped.
                if (e instanceof UnknownHostException){
                    break;
                }
            }
        }
        return checkResult;
    }
}
