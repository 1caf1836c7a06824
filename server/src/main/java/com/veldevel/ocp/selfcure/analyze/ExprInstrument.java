/*
 * Evaluates one expression against the context's expression variables and stores the result as a
 * context variable, keyed by the configured result name or else the instrument's name.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.veldevel.ocp.selfcure.common.OperationException;
import com.veldevel.ocp.selfcure.common.utils.ELScript;

public class ExprInstrument extends Instrument {

    private final ExprConfig config;
    private final ELScript elScript;

    public ExprInstrument(String name, ExprConfig config) {
        super(name, Kind.EXPR);
        this.config = config;
        // Compiled once at construction, so each invoke only evaluates it.
        this.elScript = new ELScript(config.getScript());
    }

    @Override
    public void invoke(InvokeContext context) throws OperationException {
        // The value is stored as is, null included, and replaces any earlier variable of that
        // name.
        Object value = elScript.eval(context.getExprVars());
        String resultName = config.getResultName();
        // A null result name falls back to the instrument's name.
        if (resultName == null) {
            resultName = getName();
        }
        context.setVar(resultName, value);
    }

}
