/*
 * Configuration for a RETURN-kind instrument, holding the result message template and optional
 * event and plan settings, and building the matching ReturnInstrument from itself.
 */
package com.veldevel.ocp.selfcure.analyze;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
@ToString
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ReturnConfig extends InstrumentConfig {

    private String resultMessageTpl;
    private boolean triggerEvent;
    private String eventName;
    private Map<String, String> eventDataTpl;
    private boolean createPlan;
    private String planDefinitionName;
    private Map<String, String> planParamsTpl;

    /**
     * Sets the kind so that configs created with no arguments report RETURN.
     */
    public ReturnConfig() {
        setKind(Instrument.Kind.RETURN.name());
    }

    @Override
    public Instrument newInstrument() {
        return new ReturnInstrument(getName(), this);
    }
}
