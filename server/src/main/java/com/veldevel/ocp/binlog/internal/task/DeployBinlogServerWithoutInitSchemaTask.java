/*
 * Same deployment as the parent task, with schema initialization turned off.
 */
package com.veldevel.ocp.binlog.internal.task;

public class DeployBinlogServerWithoutInitSchemaTask extends DeployBinlogServerTask {

    @Override
    protected boolean initSchema() {
        return false;
    }
}
