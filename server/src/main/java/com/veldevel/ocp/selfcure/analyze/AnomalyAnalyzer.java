/*
 * Runs the configured instruments against one set of params, sharing a single InvokeContext. If an
 * instrument marked the context as exited, its final result is returned. Otherwise the answer is a
 * non-triggering "Undetermined result" that carries the variables collected during the run.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.veldevel.ocp.selfcure.common.OperationException;
import com.veldevel.ocp.selfcure.common.Params;

public class AnomalyAnalyzer {

    private final Instruments instruments;

    public AnomalyAnalyzer(AnomalyAnalyzerConfig config) {
        this.instruments = new Instruments(config.getInstruments());

    }


    public AnomalyAnalyzeResult execute(Params params) throws OperationException {
        InvokeContext invokeContext = new InvokeContext(params);
        instruments.invoke(invokeContext);
        if (invokeContext.exited()) {
            return invokeContext.getFinalResult();
        }
        return AnomalyAnalyzeResult.builder()
                .triggerEvent(false)
                .resultMessage("Undetermined result")
                .vars(invokeContext.resultVars())
                .build();
    }
}
