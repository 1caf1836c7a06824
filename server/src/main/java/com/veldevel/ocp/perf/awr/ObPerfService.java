/*
 * Declares a single diagnosis operation that turns a DiagnosisParam into a DiagnosisResult.
 */
package com.veldevel.ocp.perf.awr;

import com.veldevel.ocp.perf.awr.model.DiagnosisParam;
import com.veldevel.ocp.perf.awr.model.DiagnosisResult;

public interface ObPerfService {

    DiagnosisResult diagnosis(DiagnosisParam param);
}
