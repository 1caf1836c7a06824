/*
 * Lombok data holder for three string values (install path, config file path, config content),
 * built via builder or constructors.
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
public class GenerateBackupAgentConfigFileRequest {
    private String installPath;
    private String configFilePath;
    private String configContent;

    public static class GenerateBackupAgentConfigFileRequestBuilder {}
}
