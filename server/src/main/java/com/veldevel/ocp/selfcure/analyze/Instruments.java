/*
 * Builds instruments from a config list in the same order and runs them one after another against
 * a single context, stopping early once any of them marks the context exited.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.veldevel.ocp.selfcure.common.OperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Instruments {

    private final List<Instrument> instruments;

    public Instruments(List<? extends InstrumentConfig> instrumentConfigs) {
        if (instrumentConfigs == null) {
            // A null config list gives an empty list, so invoke then does nothing.
            instruments = Collections.emptyList();
            return;
        }
        instruments = new ArrayList<>(instrumentConfigs.size());
        for (InstrumentConfig instrumentConfig : instrumentConfigs) {
            instruments.add(instrumentConfig.newInstrument());
        }
    }

    public void invoke(InvokeContext invokeContext) throws OperationException {
        for (Instrument instrument : instruments) {
            try {
                instrument.invoke(invokeContext);
            } catch (Exception e) {
                log.warn("invoke instrument {} got exception", instrument.getName(), e);
                throw OperationException.of("invoke instrument {} got exception {}",
                        instrument.getName(),
                        e.toString());
            }
            // Checked after each instrument, so an exit set inside a nested branch also stops this
            // enclosing list.
            if (invokeContext.exited()) {
                break;
            }
        }
    }

}
