/*
 * Evaluates a condition script against the context's expression variables and runs one of two
 * nested instrument lists. Both lists are built from their configs when this instrument is
 * constructed. Both branches share the caller's context, so variables or an exit set inside a
 * branch remain visible after it returns.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.veldevel.ocp.selfcure.common.OperationException;
import com.veldevel.ocp.selfcure.common.utils.ELScript;

public class ConditionalInstrument extends Instrument {

    private final ELScript conditionScript;
    private final Instruments trueInstruments;
    private final Instruments falseInstruments;

    public ConditionalInstrument(String name, ConditionalConfig config) {
        super(name, Kind.CONDITION);
        this.conditionScript = new ELScript(config.getConditionScript());
        this.trueInstruments = new Instruments(config.getTrueInstruments());
        this.falseInstruments = new Instruments(config.getFalseInstruments());
    }

    @Override
    public void invoke(InvokeContext context) throws OperationException {
        Object result = conditionScript.eval(context.getExprVars());
        // A null or non-Boolean result fails the step; there is no truthiness conversion of
        // strings or numbers.
        if (!(result instanceof Boolean)) {
            throw new OperationException("script result is not boolean");
        }
        boolean ok = (boolean) result;
        if (ok) {
            trueInstruments.invoke(context);
        } else {
            falseInstruments.invoke(context);
        }
    }

}
