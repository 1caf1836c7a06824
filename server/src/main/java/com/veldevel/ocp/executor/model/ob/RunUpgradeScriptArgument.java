/*
 * Lombok data object holding a host, port, root password and log file path, built through the
 * generated builder.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
public class RunUpgradeScriptArgument {

    private String host;
    private Integer port;
    /**
     * Excluded from the Lombok-generated toString.
     */
    @ToString.Exclude
    private String rootSysPassword;
    private String logFile;

    /**
     * Package-private, so code in other packages must go through the builder, whose build() calls
     * this.
     */
    RunUpgradeScriptArgument(String host, Integer port, String rootSysPassword, String logFile) {
        this.host = host;
        this.port = port;
        this.rootSysPassword = rootSysPassword;
        this.logFile = logFile;
    }
}
