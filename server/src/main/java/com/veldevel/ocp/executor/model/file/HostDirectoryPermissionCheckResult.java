/*
 * Outcome of a directory permission check, with a message.
 */
package com.veldevel.ocp.executor.model.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostDirectoryPermissionCheckResult {
    /**
     * Primitive, so a result built without it reads false.
     */
    private boolean passed;
    private String message;
}
