/*
 * Base of every analysis step: a name and kind fixed at construction, plus invoke, which reads and
 * writes the shared InvokeContext.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.veldevel.ocp.selfcure.common.OperationException;

import lombok.Getter;

public abstract class Instrument {

    public enum Kind {
        CHECKER, RETURN, EXPR, CONDITION
    }

    @Getter
    private final String name;
    @Getter
    private final Kind kind;

    protected Instrument(String name, Kind kind) {
        this.name = name;
        this.kind = kind;
    }

    public abstract void invoke(InvokeContext context) throws OperationException;

}
