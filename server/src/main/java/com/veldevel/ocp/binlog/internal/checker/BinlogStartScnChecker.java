/*
 * Decides whether a requested binlog start time can be served from the tenant's available clog.
 * Both check and validateAndConvertStartScn convert the date-time to an SCN through TenantService
 * and then apply the same rules in checkStartScnRules. Those rules compare the SCN with the PALF
 * range and, when a log backup task is running, with the archive range as well. check records a
 * failure or any exception in a result object, while validateAndConvertStartScn throws instead and
 * returns the SCN divided by 1000.
 */
package com.veldevel.ocp.binlog.internal.checker;

import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckContext;
import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckResult;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantClogAvailablePosition;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BinlogStartScnChecker implements ActiveBinlogPreChecker {

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Override
    public ActiveBinlogPreCheckResult check(ActiveBinlogPreCheckContext context) {
        ActiveBinlogPreCheckResult result = new ActiveBinlogPreCheckResult();
        Long tenantId = context.getTenantId();
        OffsetDateTime startDateTime = context.getBinlogStartScnDateTime();
        // Any exception, from the conversion or from the rules, is recorded as an EXCEPTION cause,
        // so the caller always gets a result back.
        try {
            long startScn = tenantService.dateTimeToScn(tenantId, startDateTime);
            ActiveBinlogPreCheckResult.FailedCause cause = checkStartScnRules(tenantId, startScn);
            if (cause != null) {
                result.addError(cause);
            }
            log.info("[BinlogStarScnPreCheck] PASS, tenantId={}, startScn={}", tenantId, startScn);
        } catch (Exception e) {
            log.error("[BinlogStarScnPreCheck] exception when checking tenantId={}, startDateTime={}. Cause: {}, Error: {}",
                tenantId, startDateTime, e.getCause(), e.getMessage());
            result.addExceptionError(ActiveBinlogPreCheckResult.FailedCause.EXCEPTION, e);
        }
        return result;
    }

    /**
     * Conversion errors propagate unchanged because the conversion sits outside the try. Errors
     * while applying the rules are wrapped in UnexpectedException, and a failed rule is reported
     * through ExceptionUtils.illegalArgs with the SCN as its argument.
     */
    public Long validateAndConvertStartScn(Long tenantId, OffsetDateTime startScnDateTime) {
        long startScn = tenantService.dateTimeToScn(tenantId, startScnDateTime);
        ActiveBinlogPreCheckResult.FailedCause cause;
        boolean startScnValid;
        try {
            cause = checkStartScnRules(tenantId, startScn);
            startScnValid = cause == null;
        } catch (Exception e) {
            log.error("[BinlogStarScnPreCheck] exception when checking tenantId={}, startDateTime={}", tenantId,
                startScnDateTime);
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, new Object[] {e.getCause(), e.getMessage()});
        }
        ExceptionUtils.illegalArgs(startScnValid,
            ErrorCodes.BINLOG_TENANT_SERVICE_START_TIMESTAMP_INVALID_UNAVAILABLE, new Object[] {startScn});
        // Integer division drops the last three digits, so an SCN of 5432999 is returned as 5432.
        return startScn / 1000L;
    }

    /**
     * Returns null when the SCN passes, otherwise the cause that failed.
     */
    private ActiveBinlogPreCheckResult.FailedCause checkStartScnRules(Long tenantId, long startScn) {
        ObTenantOverview tenantOverview = tenantDaoManager.nullSafeGetTenantOverview(tenantId);
        Long obTenantId = tenantOverview.getObTenantId();

        TenantOperator tenantOperator =
            userObOperatorFactory.createObOperator(tenantOverview.getClusterId()).tenant();
        // A running log backup task is what makes the archive range count as usable below.
        boolean isArchive = tenantOperator.getDoingLogBackupTask(obTenantId).isPresent();

        TenantClogAvailablePosition clogPos = tenantOperator.getClogAvailablePosition(obTenantId);
        Long palfStartScn = clogPos.getPalfAvailableStartScn();
        Long palfLatestScn = clogPos.getPalfAvailableLatestScn();
        // The lower bound used later is the snapshot SCN at the PALF start, not the PALF start SCN
        // itself; the upper bound is the latest PALF SCN.
        Long palfStartSnapshot = tenantOperator.getSnapshotScn(obTenantId, palfStartScn);

        log.info("[BinlogScnPreCheck] Start check tenantId={}, isArchive={}, convertedStartScn={}",
            tenantId, isArchive, startScn);
        // Without archiving, only SCNs from palfStartSnapshot to palfLatestScn are accepted: with
        // 100 and 500, an SCN of 50 is too early and 600 is too late.
        if (!isArchive) {
            if (startScn < palfStartSnapshot) {
                return ActiveBinlogPreCheckResult.FailedCause.START_SCN_TOO_EARLY_PALF;
            } else if (startScn > palfLatestScn) {
                return ActiveBinlogPreCheckResult.FailedCause.START_SCN_TOO_LATE_PALF;
            }
        } else {
            // Archive bounds are read only when archiving, and the archive lower bound also uses
            // its snapshot SCN.
            Long archiveStartScn = clogPos.getArchiveAvailableStartScn();
            Long archiveLatestScn = clogPos.getArchiveAvailableLatestScn();
            Long archiveStartSnapshot = tenantOperator.getSnapshotScn(obTenantId, archiveStartScn);
            // outside the PALF range the start SCN has to be covered by the archive, without a gap to PALF
            if (startScn < palfStartSnapshot || startScn > palfLatestScn) {
                if (startScn >= archiveStartSnapshot && startScn <= archiveLatestScn) {
                    // An SCN inside the PALF range passes even when archiving. With a PALF start
                    // of 95, an archive ending at 90 leaves a gap, so an SCN of 50 inside an
                    // archive of 20 to 90 fails, while an archive ending at 98 would let it pass.
                    if (archiveLatestScn < palfStartScn) {
                        return ActiveBinlogPreCheckResult.FailedCause.START_SCN_ARCHIVE_GAP;
                    }
                } else {
                    // Covers SCNs that fall outside both ranges, such as 600 when PALF ends at 500
                    // and the archive ends at 90.
                    return ActiveBinlogPreCheckResult.FailedCause.START_SCN_OUTSIDE_PALF_AND_ARCHIVE;
                }
            }
        }
        return null;
    }
}
