/*
 * Declares a single lookup returning anticipated risk items for one cluster id.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.diagnosis.model.RiskItem;

import java.util.List;

public interface DiagnosisService {
    List<RiskItem> anticipateRisk(Long clusterId);
}
