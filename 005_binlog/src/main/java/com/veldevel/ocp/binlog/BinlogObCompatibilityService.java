package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.BinlogObCompatibilityCheckResult;
import com.veldevel.ocp.binlog.request.CheckBinlogCompatibilityRequest;

import java.util.List;

public interface BinlogObCompatibilityService {

    /**
     * Both sides are passed as plain strings.
     */
    void saveBinlogObCompatibilityInfo(String binlog, String observer);

    /**
     * Checks against a binlog version given by id and returns a list of results.
     */
    List<BinlogObCompatibilityCheckResult> checkBinlogObCompatibility(Long binlogVersionId,
                                                                      CheckBinlogCompatibilityRequest request);
}
