/*
 * Contract for a check that takes an ActiveBinlogPreCheckContext and reports its findings in an
 * ActiveBinlogPreCheckResult.
 */
package com.veldevel.ocp.binlog.internal.checker;

import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckContext;
import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckResult;

public interface ActiveBinlogPreChecker {

    ActiveBinlogPreCheckResult check(ActiveBinlogPreCheckContext context);

}
