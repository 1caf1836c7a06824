/*
 * Moves a binlog install path and run user between a create-cluster request, a task Context and a
 * BinlogInstallAttributes value. buildContext writes the two keys that getAttributes(Context)
 * reads back. A task flow therefore calls buildContext before a later step rebuilds the attributes
 * from the context. Otherwise both fields come back as whatever the context holds for those keys.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.core.model.binlog.BinlogInstallAttributes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

public class BinlogInstallAttributesHelper {

    public static BinlogInstallAttributes getAttributes(CreateBinlogClusterRequest request) {
        return BinlogInstallAttributes.builder()
                .installPath(request.getInstallPath())
                .runUser(request.getRunUser())
                .build();
    }

    public static BinlogInstallAttributes getAttributes(Context context) {
        String installPath = context.get(ContextKey.INSTALL_PATH);
        String runUser = context.get(ContextKey.RUN_USER);
        return BinlogInstallAttributes.builder()
                .installPath(installPath)
                .runUser(runUser)
                .build();
    }

    public static void buildContext(Context context, BinlogInstallAttributes attributes) {
        context.put(ContextKey.INSTALL_PATH, attributes.getInstallPath());
        context.put(ContextKey.RUN_USER, attributes.getRunUser());
    }
}
