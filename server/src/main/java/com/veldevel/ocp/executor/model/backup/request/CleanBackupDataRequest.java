/*
 * Request payload giving an install path, a directory to clean and an expiry age in days.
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
public class CleanBackupDataRequest {
    private String installPath;
    private String cleanDirectory;
    /**
     * Boxed Integer, so it stays null when not supplied.
     */
    private Integer expireDays;
}
