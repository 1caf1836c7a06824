package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.BinlogObCompatibilityCheckResult;
import com.veldevel.ocp.binlog.request.CheckBinlogCompatibilityRequest;

import java.util.List;

public interface BinlogObCompatibilityService {

    /**
     * Takes a binlog version and its compatibility JSON, both as plain strings.
     */
    void saveBinlogObCompatibilityInfo(String binlogVersion, String versionCompatibleJson);

    /**
     * Checks the binlog clusters serving the OB cluster given by id against the request's target OB
     * version and returns one result per binlog cluster.
     */
    List<BinlogObCompatibilityCheckResult> checkBinlogObCompatibility(Long obClusterId,
                                                                      CheckBinlogCompatibilityRequest request);
}
