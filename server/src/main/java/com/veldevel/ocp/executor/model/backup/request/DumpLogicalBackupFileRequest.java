/*
 * Lombok data holder around a single file path string, creatable empty, fully or through its
 * builder.
 */
package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DumpLogicalBackupFileRequest {
    private String backupFilePath;
}
