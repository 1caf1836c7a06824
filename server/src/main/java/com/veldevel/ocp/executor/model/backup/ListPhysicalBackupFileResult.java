/*
 * Result object combining a success flag, a PhysicalBackupFiles payload and a text message.
 */
package com.veldevel.ocp.executor.model.backup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ListPhysicalBackupFileResult {
    /**
     * Primitive, so it is false unless explicitly set.
     */
    private boolean successful;
    private PhysicalBackupFiles files;
    private String message;
}
