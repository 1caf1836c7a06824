/*
 * Saves the binlog-to-OB compatibility table bundled in binlog service install RPMs. The
 * extraction listener calls isActive to pick binlog install packages, then getExtractFiles to
 * request the one JSON path, then handleExtractedFiles with the files keyed by that path. The
 * parsed table is saved under the package's full version.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogObCompatibilityService;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.service.event.RpmExtractListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Order(3)
@Component
public class BinlogObCompatibilityInfoSaver implements RpmExtractListener.RpmContentHandler {

    @Autowired
    private BinlogObCompatibilityService binlogObCompatibilityService;

    /**
     * Serves both as the requested path and as the extracted-map key, so both uses must match.
     */
    private final static String BINLOG_OB_COMPATIBILITY_FILE = "./home/ds/oblogproxy/env/version-compatible.json";

    @Override
    public boolean isActive(String rpmName) {
        // Names that cannot be parsed give an empty Optional and are rejected without throwing.
        Optional<RpmPackageInfo> rpmPackageInfo = RpmParser.parseOptional(rpmName);
        return rpmPackageInfo.isPresent()
                && FileType.BINLOG_SERVICE_INSTALL_PACKAGE.equals(rpmPackageInfo.get().getType());
    }

    @Override
    public List<String> getExtractFiles(String rpmName) {
        return Collections.singletonList(BINLOG_OB_COMPATIBILITY_FILE);
    }


    @Override
    public void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap) throws IOException {
        File binlogObCompatibilityInfo = extractedFileMap.getOrDefault(BINLOG_OB_COMPATIBILITY_FILE, null);
        // A missing entry or a file that was not extracted only logs and returns, so packages
        // lacking this file are not an error.
        if (binlogObCompatibilityInfo == null || !binlogObCompatibilityInfo.exists()) {
            log.info("Current binlog rpm={} doesn't have file={}, skip handle it.", rpmName, BINLOG_OB_COMPATIBILITY_FILE);
            return;
        }
        String binlogObCompatibilityInfoJson = FileUtils.readFileToString(binlogObCompatibilityInfo, StandardCharsets.UTF_8);
        BinlogObCompatibilityServiceImpl.BinlogVersionCompatibility binlogVersionCompatibility =
                JsonUtils.fromJson(binlogObCompatibilityInfoJson,
                        BinlogObCompatibilityServiceImpl.BinlogVersionCompatibility.class);
        // Saving the re-serialized object makes the stored JSON follow
        // BinlogVersionCompatibility's mapping rather than the file's raw text.
        String formattedInfoJson = JsonUtils.toJsonString(binlogVersionCompatibility);
        // The key is the version from the RPM name, not logproxy-version in the JSON, and checks
        // look it up by the binlog cluster's version.
        String binlogFullVersion = RpmParser.getVersion(rpmName).getFullVersion();
        binlogObCompatibilityService.saveBinlogObCompatibilityInfo(binlogFullVersion, formattedInfoJson);
        log.info("Saved binlog ob compatibility info, binlog version={}, compatibility info={}.", binlogFullVersion,
                formattedInfoJson);
    }



}
