/*
 * Holds refreshable snapshot-generation settings bound from configuration and decides per cluster
 * whether snapshots may be generated. A global switch is checked first, then an optional
 * comma-separated cluster whitelist.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.common.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Slf4j
@Data
@Service
@RefreshScope
public class SnapshotProperties {
    /**
     * Comma-separated cluster names, empty by default, which allows every cluster. Entries are
     * split on commas without trimming, so surrounding spaces become part of a name.
     */
    @Value("${ocp.perf.snapshot.generation.white-list:}")
    private String whiteListString;

    @Value("${ocp.perf.snapshot.generation.enable:true}")
    private Boolean enableGenerateSnapshot;

    @Value("${ocp.perf.snapshot.generation.enable.in.147x-meta-cluster:false}")
    private Boolean enableGenerateSnapshotInOb147 = false;

    /**
     * Checks in order: a disabled global switch gives false, then a null cluster name or an empty
     * whitelist gives true, and otherwise the result is exact membership. Example: the whitelist
     * c1,c2 allows c2 and rejects c3 with a warning.
     */
    public boolean enableGenerateSnapshot(String clusterName) {
        if (!enableGenerateSnapshot) {
            log.debug("Disable to generate snapshot. "
                    + "Please check config: ocp.perf.snapshot.generation.enable");
            return false;
        }
        if (null == clusterName) {
            return true;
        }
        if (StringUtils.isEmpty(whiteListString)) {
            return true;
        }
        List<String> whiteList = Arrays.stream(whiteListString.split(",")).collect(Collectors.toList());
        boolean result = whiteList.contains(clusterName);
        if (!result) {
            log.warn("Cluster was disable to genenrate snapshot, Please check config: "
                    + "ocp.perf.snapshot.generation.white-list");
        }
        return result;
    }
}
