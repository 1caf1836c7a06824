/*
 * Holds the instrument configurations an AnomalyAnalyzer builds its instruments from.
 */
package com.veldevel.ocp.selfcure.analyze;

import java.util.List;

import lombok.Data;

@Data
public class AnomalyAnalyzerConfig {

    private List<? extends InstrumentConfig> instruments;


}
