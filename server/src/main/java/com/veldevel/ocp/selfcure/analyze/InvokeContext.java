/*
 * Holds the shared state of one analysis run: the input params, named variables kept in insertion
 * order, and an exit flag with its final result. Instruments write variables through setVar,
 * scripts read a snapshot from getExprVars, and resultVars reports the variables in the order they
 * were first set.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.veldevel.ocp.selfcure.common.Params;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InvokeContext {


    private final Params params;
    private final Map<String, Object> vars;
    /**
     * Once set by setExit it is never cleared.
     */
    private boolean exit;
    private AnomalyAnalyzeResult finalResult = null;

    public InvokeContext(Params params) {
        this.params = params;
        this.vars = new LinkedHashMap<>();
        this.exit = false;
    }

    public Params getParams() {
        return params;
    }

    public Map<String, Object> getExprVars() {
        // A fresh unmodifiable copy is made on each call, so scripts see a snapshot rather than
        // live variables, and the "params" entry always replaces any variable of that name.
        Map<String, Object> ret = new HashMap<>(vars);
        ret.put("params", params);
        return Collections.unmodifiableMap(ret);
    }

    public List<AnomalyAnalyzeResult.Var> resultVars() {
        List<AnomalyAnalyzeResult.Var> ret = new ArrayList<>(vars.size());
        vars.forEach((name, value) -> ret.add(new AnomalyAnalyzeResult.Var(name, value)));
        return ret;
    }

    public void setVar(String name, Object value) {
        vars.put(name, value);
    }

    public Object getVar(String name) {
        return vars.get(name);
    }

    /**
     * The exit flag is set even when the result is null, so exited can be true while
     * getFinalResult returns null.
     */
    public void setExit(AnomalyAnalyzeResult result) {
        this.exit = true;
        this.finalResult = result;
    }

    public boolean exited() {
        return exit;
    }

    public AnomalyAnalyzeResult getFinalResult() {
        return finalResult;
    }

}
