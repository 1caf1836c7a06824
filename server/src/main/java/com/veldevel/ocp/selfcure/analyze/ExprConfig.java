/*
 * Configuration for an expression step: a script and the name its result is stored under. The
 * no-argument constructor presets the kind to EXPR.
 */
package com.veldevel.ocp.selfcure.analyze;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
public class ExprConfig extends InstrumentConfig {

    private String resultName;
    private String script;

    public ExprConfig() {
        setKind(Instrument.Kind.EXPR.name());
    }

    @Override
    public Instrument newInstrument() {
        return new ExprInstrument(getName(), this);
    }

}
