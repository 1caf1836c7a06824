/*
 * Configuration for a conditional step: a condition script plus a true list and a false list of
 * nested instrument configs, either of which may be null and then runs nothing.
 */
package com.veldevel.ocp.selfcure.analyze;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
public class ConditionalConfig extends InstrumentConfig {

    private String conditionScript;
    private List<? extends InstrumentConfig> trueInstruments;
    private List<? extends InstrumentConfig> falseInstruments;

    /**
     * Only this constructor fills in the kind; the all-args constructor and the builder take it as
     * given.
     */
    public ConditionalConfig() {
        setKind(Instrument.Kind.CONDITION.name());
    }

    @Override
    public Instrument newInstrument() {
        return new ConditionalInstrument(getName(), this);
    }

}
