/*
 * Pairs an ObPath with a backup file path and a storage option string; Lombok generates accessors,
 * equality, toString and a builder.
 */
package com.veldevel.ocp.executor.model.backup.request;

import com.veldevel.ocp.executor.model.ob.ObPath;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DumpPhysicalBackupFileRequest {
    private ObPath obPath;
    private String backupFilePath;
    private String storageOption;
}
