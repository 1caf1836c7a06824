package com.veldevel.ocp.service.operation;

import com.veldevel.ocp.service.operation.model.CreateAlarmParams;

/**
 * Raises an alarm that reports the result of a user operation on a managed object.
 */
public interface OperationAlarmService {

    void infoOperationResult(CreateAlarmParams params);
}
