/*
 * Points an OB cluster at a log service cluster using a new credential. It builds an object store
 * URL from the new credential and the cluster's object storage path, and tags that URL with the
 * log service cluster's inner id. The result is written to the OB cluster parameter
 * logservice_access_point. The task declares rollback prohibited and its rollback leaves
 * everything as is, so once the parameter is set it stays set.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.logservice.LogServiceClusterHelper;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RotateLibpalfInObserverAkTask implements Subtask {

    @Override
    public String getName() {
        return "Rotate libpalf in observer AK";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long newCredentialId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_NEW_CREDENTIAL_ID);
        Long logserviceClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
        LogServiceClusterEntity logServiceCluster = Beans.logServiceDaoManager().nullSafeGet(logserviceClusterId);
        LogServiceClusterHelper logServiceClusterHelper = BeanUtils.getBean(LogServiceClusterHelper.class);
        String objectStoreUrl = logServiceClusterHelper.generateObjectStoreUrl(newCredentialId, logServiceCluster.getAttributes().getObjectStoragePath());
        // The inner cluster id is added as one more query parameter. For example, a generated URL
        // ending in ?a=b with inner id 5 becomes ...?a=b&logservice_cluster_id=5.
        objectStoreUrl = objectStoreUrl + "&logservice_cluster_id=" + logServiceCluster.getInnerClusterId();

        Long obClusterId = ContextUtils.getObClusterId(ctx);
        log.info("Begin rotate libpalf ak, obClusterId={}, newCredentialId={}", obClusterId, newCredentialId);
        // The OB cluster to update comes from the context's OB cluster id, not from the log
        // service cluster entity.
        ObOperator obOperator = Beans.userObOperatorFactory().tryGetObOperator(obClusterId);
        obOperator.parameter().setClusterParameter("logservice_access_point", objectStoreUrl);
        log.info("Rotate libpalf ak success, obClusterId={}, newCredentialId={}", obClusterId, newCredentialId);

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
