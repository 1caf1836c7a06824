/*
 * Request payload naming an install path and a BackupAgentType, created through the Lombok builder
 * or either constructor.
 */
package com.veldevel.ocp.executor.model.backup.request;

import com.veldevel.ocp.executor.model.backup.BackupAgentType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupAgentOperationRequest {
    private String installPath;
    private BackupAgentType backupAgentType;
}
