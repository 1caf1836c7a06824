package com.veldevel.ocp.storage.softwarepackage.utils;

import com.veldevel.ocp.core.property.PropertyManager;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Addresses of stored objects: full download URLs on this server, and local file paths.
 */
@Component
public class OssAddressUtils {

    @Autowired
    private PropertyManager propertyManager;

    /** The download path on the platform's own address (ocp.site.url). */
    public String buildServerDownloadUrl(String url) {
        return buildServerDownloadUrl(propertyManager.getOcpAddress(), url);
    }

    /** The download path on the given server address, e.g. "http://127.0.0.1:8080" + "/api/...". */
    public String buildServerDownloadUrl(String serverAddress, String url) {
        return StringUtils.removeEnd(serverAddress, "/") + "/" + StringUtils.removeStart(url, "/");
    }

    /** The local file of an object: {@code <ocp.file.local.dir>/<bucket>/<name>}. */
    public String buildAbsolutePath(String bucketName, String name) {
        return Paths.get(propertyManager.getFileLocalDir(), bucketName, name).toString();
    }
}
