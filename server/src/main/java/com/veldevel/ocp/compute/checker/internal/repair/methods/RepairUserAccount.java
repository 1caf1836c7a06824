/*
 * Creates a user account on one host through its agent, built from the user, group, home
 * directory, uid and gid values in the parameter map. A returned call counts as repaired, and an
 * exception becomes a failed result that carries its message.
 */
package com.veldevel.ocp.compute.checker.internal.repair.methods;

import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.request.CreateUserRequest;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RepairUserAccount implements RepairMethod {

    private RemoteExecutorFactory remoteExecutorFactory;

    @Override
    public String getClassName() {
        return RepairUserAccount.class.getSimpleName();
    }

    @Override
    public void setRemoteExecutorFactory(RemoteExecutorFactory remoteExecutorFactory) {
        // repair dereferences this factory directly, so it must be set before the first call.
        this.remoteExecutorFactory = remoteExecutorFactory;
    }

    /**
     * parameterMap:
     * userName: the user to create
     * groupName: the group of the user
     * homeDir: the home directory of the user
     * uid: the user id
     * gid: the group id
     */
    @Override
    public RepairResult.ItemRepairResult repair(Long hostId, Map parametersMap) {
        // userName is kept in a local variable so the failure log can name the account.
        String userName = String.valueOf(parametersMap.get("userName"));
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // Every field is turned into text, so a numeric uid of 500 is sent as "500" and any
        // missing key is sent as "null".
        CreateUserRequest req = CreateUserRequest.builder()
            .userName(userName)
            .groupName(String.valueOf(parametersMap.get("groupName")))
            .homeDir(String.valueOf(parametersMap.get("homeDir")))
            .uid(String.valueOf(parametersMap.get("uid")))
            .gid(String.valueOf(parametersMap.get("gid")))
            .build();
        try {
            // The return value is ignored, so only an exception marks the repair as failed.
            agentExecutor.createUser(req);
        } catch (Exception e) {
            log.error("repair user account: {} failed: {}", userName, e.getMessage());
            return RepairResult.ItemRepairResult.builder().repaired(false).errorMessage(e.getMessage()).build();
        }

        // Success means only that createUser returned without an exception; the account is not
        // read back.
        return RepairResult.ItemRepairResult.builder().repaired(true).build();
    }
}
