/*
 * Keeps one compatibility JSON per binlog version and reports whether the binlog clusters serving
 * an OB cluster can run against a target OB version. Saving upserts by version string. Checking
 * resolves the OB cluster's binlog instances to their distinct clusters, loads each cluster's
 * stored table by its version, and tests every listed OB version against the target with
 * checkCompatible. A binlog version with no stored table is reported compatible.
 */
package com.veldevel.ocp.binlog.internal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.binlog.BinlogInstanceService;
import com.veldevel.ocp.binlog.BinlogObCompatibilityService;
import com.veldevel.ocp.binlog.model.BinlogObCompatibilityCheckResult;
import com.veldevel.ocp.binlog.request.CheckBinlogCompatibilityRequest;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogObCompatibilityInfoEntity;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BinlogObCompatibilityServiceImpl implements BinlogObCompatibilityService {

    @Autowired
    private BinlogDaoManager binlogDaoManager;

    @Autowired
    private BinlogInstanceService binlogInstanceService;


    @Override
    public void saveBinlogObCompatibilityInfo(String binlogVersion, String versionCompatibleJson) {
        // Upsert keyed on the exact version string: an existing row has only its JSON replaced,
        // otherwise a new row is inserted, so saving the same version twice overwrites rather than
        // duplicates.
        Optional<BinlogObCompatibilityInfoEntity> binlogObCompatibilityInfo =
                binlogDaoManager.findBinlogObCompatibilityInfoByBinlogVersion(binlogVersion);
        if (binlogObCompatibilityInfo.isPresent()) {
            BinlogObCompatibilityInfoEntity info = binlogObCompatibilityInfo.get();
            binlogDaoManager.updateVersionCompatibleJson(info.getId(), versionCompatibleJson);
            log.info("Success update binlog ob compatibility info, binlog version={}, new json={}.", binlogVersion, versionCompatibleJson);
        } else {
            binlogDaoManager.save(BinlogObCompatibilityInfoEntity.builder()
                    .binlogVersion(binlogVersion)
                    .versionCompatibleJson(versionCompatibleJson)
                    .build());
            log.info("Success save binlog ob compatibility info, binlog version={}, version compatible json={}.", binlogVersion, versionCompatibleJson);
        }
    }

    @Override
    public List<BinlogObCompatibilityCheckResult> checkBinlogObCompatibility(
            Long obClusterId, CheckBinlogCompatibilityRequest request) {
        // A null request or null target version fails fast here, before any instance lookup.
        ExceptionUtils.illegalArgs(request != null && request.getTargetObVersion() != null,
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "CheckBinlogCompatibilityRequest");
        List<BinlogInstance> binlogInstances =
                binlogInstanceService.listBinlogInstancesByObClusterId(obClusterId);
        // Collecting into a set checks each binlog cluster once even when several instances belong
        // to it; result order follows the set's iteration, not the instance list.
        Set<Long> binlogClusterIds =  binlogInstances
                .stream().map(BinlogInstance::getBinlogClusterId).collect(Collectors.toSet());
        List<BinlogClusterEntity> binlogClusters = binlogClusterIds.stream().map(clusterId
                -> binlogDaoManager.nullSafeGetCluster(clusterId)).collect(Collectors.toList());
        return checkBinlogObCompatibility(binlogClusters, request.getTargetObVersion());
    }

    private List<BinlogObCompatibilityCheckResult> checkBinlogObCompatibility(
            List<BinlogClusterEntity> binlogClusterList, String obVersion) {
        List<BinlogObCompatibilityCheckResult> resultList = new ArrayList<>();
        for (BinlogClusterEntity binlogCluster : binlogClusterList) {
            // The lookup uses the cluster's version, which must equal the RPM full version used as
            // the save key for a stored table to be found.
            BinlogObCompatibilityCheckResult result = checkBinlogObCompatibility(binlogCluster.getVersion(), obVersion);
            result.setBinlogClusterId(binlogCluster.getId());
            resultList.add(result);
        }
        return resultList;
    }

    private BinlogObCompatibilityCheckResult checkBinlogObCompatibility(String binlogFullVersion, String obVersion) {
        BinlogObCompatibilityCheckResult result = new BinlogObCompatibilityCheckResult();
        result.setBinlogVersion(binlogFullVersion);
        result.setObVersion(obVersion);

        Optional<BinlogObCompatibilityInfoEntity> compatibilityInfo =
                binlogDaoManager.findBinlogObCompatibilityInfoByBinlogVersion(binlogFullVersion);

        // Without a stored table there is nothing to compare, so the check passes rather than
        // failing.
        if (!compatibilityInfo.isPresent()) {
            log.info("Cannot find binlog ob compatibility info, skip check, binlogFullVersion={}.", binlogFullVersion);
            result.setCompatible(true);
            return result;
        }

        BinlogVersionCompatibility binlogCompatibility = JsonUtils.fromJson(
                compatibilityInfo.get().getVersionCompatibleJson(), BinlogVersionCompatibility.class);
        List<String> supportObVersionList = binlogCompatibility.getSupportObVersionList();
        result.setBinlogSupportObVersionList(supportObVersionList);

        // One compatible entry is enough: the first match sets compatible and stops the loop; if
        // none match, this method leaves compatible unset.
        for (String supportObVersion : supportObVersionList) {
            if (checkCompatible(supportObVersion, obVersion)) {
                log.info("Binlog support ob version={}, current ob version={}, the two are compatible.",
                        supportObVersion, obVersion);
                result.setCompatible(true);
                break;
            }
        }
        return result;
    }

    private boolean checkCompatible(String supportObVersion, String targetObVersion) {
        boolean supportVerIs3x = ObSdkUtils.versionBefore(supportObVersion, "4.0.0.0");
        boolean targetVerIs3x = ObSdkUtils.versionBefore(targetObVersion, "4.0.0.0");

        if (supportVerIs3x && !targetVerIs3x) {
            return false;
        } else if (!supportVerIs3x && targetVerIs3x) {
            return false;
        }

        ObVersion supportVer = new ObVersion(supportObVersion);
        ObVersion targetVer = new ObVersion(targetObVersion);

        // Compare 3.x versions: compatible if the support version is after the target version.
        if (supportVerIs3x && targetVerIs3x) {
            // For 3.x only the short versions are compared, with no requirement that the other
            // parts match.
            return ObSdkUtils.versionAfter(supportVer.getShortVersion(), targetVer.getShortVersion());
        }

        // Compare 4.x versions: the first three parts of both versions must be identical, and the
        // support version has to be after the target version, or else they are not compatible.
        if (!supportVerIs3x && !targetVerIs3x) {
            if (supportVer.getMajorVersion() == targetVer.getMajorVersion()
                    && supportVer.getMinorVersion() == targetVer.getMinorVersion()
                    && supportVer.getPatchVersion() == targetVer.getPatchVersion()) {
                return ObSdkUtils.versionAfter(supportVer.getShortVersion(), targetVer.getShortVersion());
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Jackson-mapped shape of the compatibility file; it is the parse target both when saving from
     * an RPM and when reading the stored JSON back for checks.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class BinlogVersionCompatibility {

        /**
         * The JSON property names carry hyphens, so the annotations bind them to these fields;
         * only ob-versions is read by the check.
         */
        @JsonProperty("logproxy-version")
        private String binlogVersion;

        @JsonProperty("ob-versions")
        private List<String> supportObVersionList;

    }



}
