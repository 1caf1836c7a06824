/*
 * Mutable holder for the credentials, project, log store name and candidate endpoints that
 * DefaultSlsLogSender.getInstance checks before building its client. All four string fields must
 * be non-empty there, and the endpoint list must be non-null and non-empty.
 */
package com.aliyun.itgov.sdk.common.log;

import java.util.List;

public class SlsLoggerConfig {
    private String slsAccessKeyId;
    private String slsAccessKeySecret;
    private String slsLogProjectName;
    private String slsLogStoreName;
    /**
     * Endpoints are probed in list order, and the first reachable one becomes the client endpoint.
     * The setter stores the given list reference as is.
     */
    private List<String> endpointList;

    public List<String> getEndpointList() {
        return endpointList;
    }

    public void setEndpointList(List<String> endpointList) {
        this.endpointList = endpointList;
    }

    public String getSlsAccessKeyId() {
        return slsAccessKeyId;
    }

    public void setSlsAccessKeyId(String slsAccessKeyId) {
        this.slsAccessKeyId = slsAccessKeyId;
    }

    public String getSlsAccessKeySecret() {
        return slsAccessKeySecret;
    }

    public void setSlsAccessKeySecret(String slsAccessKeySecret) {
        this.slsAccessKeySecret = slsAccessKeySecret;
    }

    public String getSlsLogProjectName() {
        return slsLogProjectName;
    }

    public void setSlsLogProjectName(String slsLogProjectName) {
        this.slsLogProjectName = slsLogProjectName;
    }

    public String getSlsLogStoreName() {
        return slsLogStoreName;
    }

    public void setSlsLogStoreName(String slsLogStoreName) {
        this.slsLogStoreName = slsLogStoreName;
    }
}
