/*
 * Base configuration holding a name and a kind string; each subclass's newInstrument turns it into
 * the matching runtime instrument.
 */
package com.veldevel.ocp.selfcure.analyze;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@AllArgsConstructor
@Data
@NoArgsConstructor
@SuperBuilder
public abstract class InstrumentConfig {

    private String name;
    private String kind;

    public abstract Instrument newInstrument();

}
