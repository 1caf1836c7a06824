/*
 * Installs a new object storage access key pair on a log service cluster and then waits until the
 * cluster is using it. run reads the cluster id and the new credential id from the context and
 * sends the key id and secret through a log service agent executor. The rotate call returns a
 * target parameter version, and a retryer calls waitRotateAkSuccess every 5 seconds for up to 10
 * minutes until the cluster and every ln report that version. If the wait runs out, it raises
 * LOG_SERVICE_ROTATE_AK_WAIT_TIMEOUT. prohibitRollback returns true and rollback returns the
 * context unchanged.
 */
package com.veldevel.ocp.logservice.task;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.logservice.LogServiceLnStatus;
import com.veldevel.ocp.executor.model.logservice.LogServiceParamVersionStatus;
import com.veldevel.ocp.executor.model.logservice.LogServiceRotateAccessKeyResult;
import com.veldevel.ocp.executor.model.logservice.LogServiceServerInnerStatus;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceBaseRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceRotateAccessKeyRequest;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class RotateLogserviceAkTask implements Subtask {

    /**
     * Bounds the polling phase in run; it feeds both the retryer's stop strategy and the timeout
     * log message.
     */
    private static final long WAIT_TIMEOUT_MINUTES = 10L;

    @Override
    public String getName() {
        return "Rotate logservice ak";
    }

    @Override
    public int getDefaultTimeout() {
        // 30 * 60 = 1800, which is larger than the polling window expressed in seconds (10 * 60 =
        // 600).
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long logserviceClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
        // The cluster's attributes supply the install path and run user for the rotate request and
        // for every status poll.
        LogServiceClusterEntity logServiceCluster = Beans.logServiceDaoManager().nullSafeGet(logserviceClusterId);

        Long newCredentialId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_NEW_CREDENTIAL_ID);
        // The credential named by LOG_SERVICE_NEW_CREDENTIAL_ID holds the key pair being
        // installed, and its object storage secret supplies both the id and the secret.
        Credential credential = Beans.credentialService().getCredential(newCredentialId);
        ObjectStorageSecret objectStorageSecret = credential.getObjectStorageSecret();

        // One executor is created here and reused for the rotate call and for every poll made by
        // the retryer.
        AgentExecutor executor = Beans.remoteExecutorFactory()
                .createLogServiceAgentExecutor(logserviceClusterId);
        LogServiceRotateAccessKeyRequest request = LogServiceRotateAccessKeyRequest.builder()
                .installPath(logServiceCluster.getAttributes().getInstallPath())
                .runUser(logServiceCluster.getAttributes().getRunUser())
                .newAccessKeyId(objectStorageSecret.getAccessKeyId())
                .newAccessKeySecret(objectStorageSecret.getAccessKeySecret())
                .build();
        // The result carries the parameter version the cluster must reach. Checks compare with >=,
        // so a later version also counts as done.
        LogServiceRotateAccessKeyResult rotateResult = executor.rotateLogServiceAccessKey(request);
        int targetParamVersion = rotateResult.getNewParamVersion();
        // Retries when the check returns false or throws, waiting 5 s between attempts, and stops
        // once 10 minutes have passed since the first attempt. If each check returns quickly, that
        // is about 600 / 5 = 120 attempts.
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(Predicates.equalTo(false))
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterDelay(WAIT_TIMEOUT_MINUTES, TimeUnit.MINUTES))
                .withWaitStrategy(WaitStrategies.fixedWait(5, TimeUnit.SECONDS))
                .build();
        try {
            retryer.call(() -> waitRotateAkSuccess(executor, targetParamVersion, logServiceCluster));
        } catch (RetryException | ExecutionException e) {
            log.warn("Rotate ak did not succeed within {} minutes, logserviceClusterId={}, targetParamVersion={}",
                    WAIT_TIMEOUT_MINUTES, logserviceClusterId, targetParamVersion, e);
            // The cluster name is the argument for the LOG_SERVICE_ROTATE_AK_WAIT_TIMEOUT message.
            ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_ROTATE_AK_WAIT_TIMEOUT, logServiceCluster.getName());
        }


        log.info("Rotate ak success, logserviceClusterId={}, targetParamVersion={}", logserviceClusterId,
                targetParamVersion);
        return ctx;
    }

    /**
     * Makes one poll and returns true only when the cluster's current version is non-null and at
     * least the target, and no ln is not ready. Example: with target 7, cluster at 7 and one
     * ACTIVE ln that last reported 6, it returns false and the retryer tries again.
     */
    private boolean waitRotateAkSuccess(AgentExecutor executor, int targetParamVersion,
            LogServiceClusterEntity cluster) {
        LogServiceBaseRequest request = LogServiceBaseRequest.builder()
                .installPath(cluster.getAttributes().getInstallPath())
                .runUser(cluster.getAttributes().getRunUser())
                .build();
        LogServiceParamVersionStatus paramVersionStatus =
                executor.getLogServiceParamVersionStatus(request);
        Integer currentParamVersion = paramVersionStatus.getCurrentParamVersion();
        // A null current version counts as not reached.
        boolean currentParamVersionRight = currentParamVersion != null && currentParamVersion >= targetParamVersion;
        log.info("Check current param version, currentParamVersion={}, targetParamVersion={}", currentParamVersion,
                targetParamVersion);
        List<LogServiceLnStatus> notReadyLn = new ArrayList<>();
        // A null ln list would make forEach throw, and the retryer counts that as a failed
        // attempt.
        paramVersionStatus.getLnStatuses().forEach(lnStatus -> {
            boolean statusRight = LogServiceServerInnerStatus.ACTIVE.equals(lnStatus.getStatus());
            boolean lnParamVersionRight = lnStatus.getLastReportedParamVersion() != null
                    && lnStatus.getLastReportedParamVersion() >= targetParamVersion;
            // An ln is not ready if it is not ACTIVE or if its last reported version is null or
            // below the target. Each such ln is logged and collected.
            if (!statusRight || !lnParamVersionRight) {
                log.warn("Ln {} {} not ready, status={}, lastReportedParamVersion={}, targetParamVersion={}",
                        lnStatus.getLnId(), lnStatus.getSvrAddr(), lnStatus.getStatus(),
                        lnStatus.getLastReportedParamVersion(), targetParamVersion);
                notReadyLn.add(lnStatus);
            }
        });
        log.info("Not ready ln list: {}", notReadyLn);
        // With no ln entries, the result rests on the cluster version alone.
        return currentParamVersionRight && CollectionUtils.isEmpty(notReadyLn);
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

    @Override
    public boolean prohibitRollback() {
        // Returning true blocks rollback for this step, since the new key may already be
        // installed.
        return true;
    }
}
