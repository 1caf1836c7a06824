package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

/**
 * Checks of a cluster before an operation.
 */
public final class ClusterValidateUtils {

    private ClusterValidateUtils() {}

    /**
     * Refuses a cluster whose version is earlier than the given one.
     */
    public static void validateClusterVersionAfter(ObClusterEntity cluster, String minVersion) {
        ExceptionUtils.illegalArgs(ObSdkUtils.versionAfter(cluster.getObVersion(), minVersion),
                ErrorCodes.OB_CLUSTER_VERSION_NOT_SUPPORTED, cluster.getName(), cluster.getObVersion(), minVersion);
    }
}
