/*
 * Compiles a ReturnConfig's templates into ELScript objects once, at construction. On invoke, it
 * evaluates them against the context's expression variables, builds an AnomalyAnalyzeResult and
 * hands it to the context as the exit. Event data and plan parameter templates are built only when
 * their flag is set, and invoke checks the same flags before using them.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.veldevel.ocp.selfcure.common.OperationException;
import com.veldevel.ocp.selfcure.common.utils.ELScript;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ReturnInstrument extends Instrument {

    private final ReturnConfig config;
    private final ELScript resultMessageTpl;
    private final Map<String, ELScript> eventDataTpl;
    private final Map<String, ELScript> planParamTpl;

    public ReturnInstrument(String name, ReturnConfig config) {
        super(name, Kind.RETURN);
        this.config = config;
        this.resultMessageTpl = new ELScript(config.getResultMessageTpl(), true);
        // When triggerEvent is false the field stays null, and invoke never reads it because it
        // branches on the same flag.
        if (config.isTriggerEvent()) {
            this.eventDataTpl = new HashMap<>();
            config.getEventDataTpl().forEach((k, v) -> eventDataTpl.put(k, new ELScript(v, true)));
        } else {
            this.eventDataTpl = null;
        }
        if (config.isCreatePlan()) {
            this.planParamTpl = new HashMap<>();
            config.getPlanParamsTpl().forEach((k, v) -> planParamTpl.put(k, new ELScript(v, true)));
        } else {
            this.planParamTpl = null;
        }
    }

    @Override
    public void invoke(InvokeContext context) throws OperationException {
        Map<String, Object> vars = context.getExprVars();
        // Objects.toString turns a null evaluation into the text "null" instead of failing.
        String resultMessage = Objects.toString(resultMessageTpl.eval(vars));
        AnomalyAnalyzeResult.AnomalyAnalyzeResultBuilder builder = AnomalyAnalyzeResult.builder()
                .vars(context.resultVars())
                .resultMessage(resultMessage);
        if (config.isTriggerEvent()) {
            Map<String, String> eventData = new HashMap<>();
            // Keys keep their configured names and values become evaluated text, so a template for
            // key host that evaluates to null gives host="null".
            eventDataTpl.forEach((k, tpl) -> eventData.put(k, Objects.toString(tpl.eval(vars))));
            builder.triggerEvent(true)
                .eventName(config.getEventName())
                .eventData(eventData);
        } else {
            builder.triggerEvent(false);
        }
        if (config.isCreatePlan()) {
            Map<String, String> planParams = new HashMap<>();
            planParamTpl.forEach((k, tpl) -> planParams.put(k, Objects.toString(tpl.eval(vars))));
            builder.createPlan(true)
                .planDefinitionName(config.getPlanDefinitionName())
                .planParams(planParams);
        } else {
            builder.createPlan(false);
        }
        // The result leaves through the context, since invoke itself returns nothing.
        context.setExit(builder.build());
    }
}
