/*
 * Runs a registered checker operation as one analysis step, with parameters built from the
 * incoming Params plus templates evaluated against the context's expression variables. The
 * constructor compiles each template once. The two-argument invoke looks up the definition by name
 * on every call, rejects any definition that is not a checker, and executes it with the merged
 * parameters. The context-based invoke turns a result carrying an exception into an
 * OperationException; otherwise it stores the result as a context variable, so later scripts and
 * steps can read it.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.veldevel.ocp.selfcure.common.OperationDefinition;
import com.veldevel.ocp.selfcure.common.OperationException;
import com.veldevel.ocp.selfcure.common.OperationResult;
import com.veldevel.ocp.selfcure.common.OperationType;
import com.veldevel.ocp.selfcure.common.Params;
import com.veldevel.ocp.selfcure.common.utils.ContingencyRegistry;
import com.veldevel.ocp.selfcure.common.utils.ELScript;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CheckerInstrument extends Instrument {

    private final CheckerConfig config;
    private final Map<String, ELScript> paramsTpl;

    public CheckerInstrument(String name, CheckerConfig config) {
        super(name, Kind.CHECKER);
        this.config = config;
        paramsTpl = new HashMap<>();
        if (config.getParamsTpl() != null) {
            // Templates are compiled here so each invoke only evaluates them; a null template map
            // leaves none, and the incoming params then pass through unchanged.
            config.getParamsTpl().forEach((k, v) -> paramsTpl.put(k, new ELScript(v, true)));
        }
    }

    public OperationResult<?> invoke(Params params, Map<String, Object> contextVars)
            throws OperationException {
        // The definition is resolved by name on each call rather than held by the instrument.
        OperationDefinition<?> operationDefinition =
                ContingencyRegistry.getOperationDefinition(config.getDefinitionName());
        if (operationDefinition.type() != OperationType.CHECKER) {
            throw OperationException.of(
                    "OperationDefinition {} in CheckerInstrument {} is not a checker",
                    operationDefinition.name(), getName());
        }
        Params newParams = buildParams(params, contextVars);
        return operationDefinition.execute(newParams);
    }

    Params buildParams(Params params, Map<String, Object> contextVars) {
        Map<String, String> newParamsMap = new HashMap<>(params.toMap());
        // A template overwrites an incoming param with the same key, so params {host=a} with a
        // template host evaluating to "b" yield host=b. Objects.toString turns a null evaluation
        // into the text "null".
        paramsTpl.forEach((k, tpl) -> newParamsMap.put(k, Objects.toString(tpl.eval(contextVars))));
        return new Params(newParamsMap);
    }

    @Override
    public void invoke(InvokeContext context) throws OperationException {
        OperationResult<?> checkResult = invoke(context.getParams(), context.getExprVars());
        if (checkResult.hasException()) {
            throw OperationException.of("invoke instrument of checker {} got exception {}",
                    getName(), checkResult.getException());
        }
        // Without a configured result name, the result is stored under the instrument's own name.
        String resultName = config.getResultName();
        if (resultName == null) {
            resultName = getName();
        }
        context.setVar(resultName, checkResult);
    }

}
