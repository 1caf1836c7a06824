/*
 * Configures a checker instrument with a result name, a definition name and a parameter template
 * map. newInstrument builds a CheckerInstrument from this configuration.
 */
package com.veldevel.ocp.selfcure.analyze;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@AllArgsConstructor
public class CheckerConfig extends InstrumentConfig {

    private String resultName;

    private String definitionName;

    private Map<String, String> paramsTpl;

    /**
     * Sets kind to CHECKER whenever this no-argument constructor is used.
     */
    public CheckerConfig() {
        setKind(Instrument.Kind.CHECKER.name());
    }

    @Override
    public Instrument newInstrument() {
        return new CheckerInstrument(getName(), this);
    }
}
