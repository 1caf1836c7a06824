/*
 * Request payload holding only an install path, with Lombok-generated accessors, builder and
 * constructors.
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
public class BackupAgentInstallRequest {
    private String installPath;
}
