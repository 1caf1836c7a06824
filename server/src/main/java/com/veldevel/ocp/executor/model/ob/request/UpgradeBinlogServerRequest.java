/*
 * Asks to upgrade the binlog server at installPath using what is found at upgradePath, run as an
 * async task.
 */
package com.veldevel.ocp.executor.model.ob.request;

import com.veldevel.ocp.executor.model.task.AsyncTaskRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class UpgradeBinlogServerRequest extends AsyncTaskRequest {
    private String installPath;
    private String upgradePath;
}
