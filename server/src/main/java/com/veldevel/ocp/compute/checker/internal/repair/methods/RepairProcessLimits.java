/*
 * Applies a security-limit change on one host through its agent and, unless the request is a
 * reset, reads the limit back to confirm it took effect. The repair method first limits the target
 * user to the configured default OS user or root, then sends one SetSecurityLimitRequest and
 * treats a skipped result as success. Otherwise it compares the expected value against both the
 * soft and hard values. Every outcome, including agent exceptions, is returned as an
 * ItemRepairResult rather than thrown, and the executor factory must be supplied through the
 * builder or the setter before repair runs.
 */
package com.veldevel.ocp.compute.checker.internal.repair.methods;

import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.SetSecurityLimitResult;
import com.veldevel.ocp.executor.model.system.SystemLimitInfo;
import com.veldevel.ocp.executor.model.system.request.GetSystemLimitInfoRequest;
import com.veldevel.ocp.executor.model.system.request.SetSecurityLimitRequest;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * ********************************** Description **************************************
 * <p>
 * This class is to set system security limit (/etc/security/limits.d config) and verify the result.
 * *************************************************************************************
 */
@Slf4j
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RepairProcessLimits implements RepairMethod {

    private RemoteExecutorFactory remoteExecutorFactory;
    private PropertyService propertyService;

    @Override
    public String getClassName() {
        return RepairProcessLimits.class.getSimpleName();
    }

    @Override
    public void setRemoteExecutorFactory(RemoteExecutorFactory remoteExecutorFactory) {
        // repair dereferences this factory directly, so it must be set before the first call.
        this.remoteExecutorFactory = remoteExecutorFactory;
    }

    /**
     * parameterMap:
     * userName: target user, replaced by the default os user unless it is that user or root
     * isReset: optional reset flag
     * option: the limit item to verify
     * expectedValue: the recommended value
     */
    @Override
    public RepairResult.ItemRepairResult repair(Long hostId, Map parametersMap) {
        // String.valueOf turns a missing userName into the text "null", which matches neither
        // allowed name and is then replaced by the default user.
        String userName = String.valueOf(parametersMap.get("userName"));
        // The default user is read through Beans.propertyService() on each call, not through the
        // propertyService field.
        String defaultOsUser = Beans.propertyService().getProperty("ocp.operation.default.os.user");
        // Any other name, for example "admin", is swapped for the default user, so limits are only
        // ever written for that user or root.
        if (!userName.equals(defaultOsUser) && !userName.equals("root")) {
            userName = defaultOsUser;
        }
        // The reset flag starts as false and stays false when the map has no isReset key.
        SetSecurityLimitRequest req = new SetSecurityLimitRequest(false, userName);
        if (parametersMap.containsKey("isReset")) {
            // The value is cast to Boolean outside the try block, so a non-Boolean value such as
            // the string "true" throws ClassCastException to the caller.
            req.setIsReset((Boolean) parametersMap.get("isReset"));
        }

        SetSecurityLimitResult result = null;
        // The same executor serves both the write and the later read-back.
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        try {
            result = agentExecutor.setSecurityLimit(req);
        } catch (Exception e) {
            log.error("repair security limit failed: {}", e.getMessage());
            return RepairResult.ItemRepairResult.builder().repaired(false).errorMessage(e.getMessage()).build();
        }

        // A null result falls through to verification, while a skipped result (the log names
        // container environments) counts as repaired without any read-back.
        if (result != null && result.getIsSkipped()) {
            log.warn("skip repairing security limit conf in container env");
            return RepairResult.ItemRepairResult.builder().repaired(true).build();
        }

        // Only non-reset requests are verified; a reset counts as repaired as soon as the write
        // call returns.
        if (!req.getIsReset()) {
            // option selects which limit entry the agent reads back for the same user that was
            // written.
            String option = String.valueOf(parametersMap.get("option"));
            SystemLimitInfo limitInfo = null;
            try {
                limitInfo = agentExecutor.getSystemLimitInfo(
                    GetSystemLimitInfoRequest.builder().option(option).userName(userName).build());
            } catch (Exception e) {
                return RepairResult.ItemRepairResult.builder()
                    .repaired(false)
                    .errorMessage(String.format("getSystemLimitInfo failed %s", e.getMessage()))
                    .build();
            }
            String expectedValue = String.valueOf(parametersMap.get("expectedValue"));
            // Both soft and hard must equal expectedValue as strings; expected "655350" with soft
            // "655350" and hard "65535" fails. A null limitInfo skips the check and counts as
            // repaired.
            if (limitInfo != null && (!expectedValue.equals(limitInfo.getLimitInfo().getHardValue())
                || !expectedValue.equals(limitInfo.getLimitInfo().getSoftValue()))) {
                String errMsg = String.format(
                    "repair limit %s failed, expected:%s, actual: soft %s, hard %s. "
                        + "please check /etc/security/limits.d config. "
                        + "A higher priority config may exist",
                    option,
                    expectedValue,
                    limitInfo.getLimitInfo().getSoftValue(),
                    limitInfo.getLimitInfo().getHardValue());
                log.error(errMsg);
                return RepairResult.ItemRepairResult.builder().repaired(false).errorMessage(errMsg).build();
            }
        }

        // Reached after a reset, a null limitInfo, or soft and hard values that both match.
        return RepairResult.ItemRepairResult.builder().repaired(true).build();
    }
}
