/*
 * Kind of backup agent, chosen from the two constants below.
 */
package com.veldevel.ocp.executor.model.backup;

public enum BackupAgentType {
    OB_BACKUP_AGENT,
    OB_ADMIN
}
