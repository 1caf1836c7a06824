/*
 * Tests an AnomalyAnalyzer built from three steps: a checker whose result is stored as the
 * variable cpu, an expression that turns it into overload, and a conditional that reaches a
 * ReturnConfig only when overload is true. A test checker and percent data type are registered
 * once before any test, so the analyzer and the JSON reader can find them by name. The tests cover
 * the return branch with its templated message, event and plan fields, the undetermined result
 * when no return is reached, the result surviving toJson and fromJson, and a checker exception
 * stopping the run.
 */
package com.veldevel.ocp.selfcure.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.selfcure.common.DataType;
import com.veldevel.ocp.selfcure.common.OperationDefinition;
import com.veldevel.ocp.selfcure.common.OperationException;
import com.veldevel.ocp.selfcure.common.OperationResult;
import com.veldevel.ocp.selfcure.common.OperationType;
import com.veldevel.ocp.selfcure.common.Params;
import com.veldevel.ocp.selfcure.common.utils.ContingencyRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AnomalyAnalyzerTest {

    /** Host cpu usage in percent, shown as "92.5%". */
    static final DataType<Double> PERCENT = new DataType<>() {
        public String name() { return "percent"; }
        public Double fromJson(String json) { return Double.valueOf(json); }
        public String toJson(Double o) { return o.toString(); }
        public String format(Double data) { return data + "%"; }
    };

    /** Checker reading host_id; host "broken" reports an exception instead of data. */
    static class CpuChecker implements OperationDefinition<Double> {
        public OperationType type() { return OperationType.CHECKER; }
        public String name() { return "cpu_usage_checker"; }
        public Collection<String> paramNames() { return List.of("host_id"); }
        public OperationResult<Double> execute(Params params) {
            String host = params.get("host_id");
            if ("broken".equals(host)) {
                return OperationResult.ofException(new OperationException("agent unreachable"));
            }
            // Host h1 gives 92.5, above the 90 threshold of the overload expression. Any other
            // host gives 40.0, so the conditional finds no return.
            return OperationResult.of(true, "h1".equals(host) ? 92.5 : 40.0, PERCENT);
        }
    }

    /**
     * Registration must come before every test. The checker is found through definitionName
     * cpu_usage_checker, and the data type is found by its name when the result is read back from
     * JSON.
     */
    @BeforeAll
    static void register() {
        ContingencyRegistry.registerOperationDefinition(new CpuChecker());
        ContingencyRegistry.registerDataType(PERCENT);
    }

    static AnomalyAnalyzer analyzer() {
        ReturnConfig ret = ReturnConfig.builder().name("high")
                .resultMessageTpl("CPU of ${params.get('host')} is ${cpu.data}%")
                .triggerEvent(true).eventName("cpu_high")
                .eventDataTpl(Map.of("host", "${params.get('host')}"))
                .createPlan(true).planDefinitionName("restart_process")
                .planParamsTpl(Map.of("host_id", "${params.get('host')}", "usage", "${cpu.data}"))
                .build();
        AnomalyAnalyzerConfig config = new AnomalyAnalyzerConfig();
        // Instrument order matters because each later step reads variables set by an earlier one:
        // the checker's result under cpu, then the expression's value under overload.
        config.setInstruments(List.of(
                CheckerConfig.builder().name("checkCpu").resultName("cpu").definitionName("cpu_usage_checker")
                        .paramsTpl(Map.of("host_id", "${params.get('host')}")).build(),
                ExprConfig.builder().name("overload").script("cpu.success() and cpu.data > 90").build(),
                ConditionalConfig.builder().name("branch").conditionScript("overload")
                        .trueInstruments(List.of(ret)).build()));
        return new AnomalyAnalyzer(config);
    }

    @Test
    void chainTakesReturnBranchAndResultSurvivesJson() throws Exception {
        AnomalyAnalyzeResult result = analyzer().execute(new Params(Map.of("host", "h1")));

        assertEquals("CPU of h1 is 92.5%", result.getResultMessage());
        assertTrue(result.isTriggerEvent());
        assertEquals("cpu_high", result.getEventName());
        assertEquals(Map.of("host", "h1"), result.getEventData());
        assertTrue(result.isCreatePlan());
        assertEquals("restart_process", result.getPlanDefinitionName());
        assertEquals(Map.of("host_id", "h1", "usage", "92.5"), result.getPlanParams());
        // Variables are listed in the order they were set. The conditional and the return add
        // none.
        assertEquals(List.of("cpu", "overload"), result.getVars().stream().map(AnomalyAnalyzeResult.Var::getName).toList());

        AnomalyAnalyzeResult back = AnomalyAnalyzeResult.fromJson(result.toJson());
        assertEquals(result.getResultMessage(), back.getResultMessage());
        assertEquals(result.getEventName(), back.getEventName());
        assertEquals(result.getEventData(), back.getEventData());
        assertEquals(result.getPlanDefinitionName(), back.getPlanDefinitionName());
        assertEquals(result.getPlanParams(), back.getPlanParams());
        OperationResult<?> cpu = assertInstanceOf(OperationResult.class, back.getVars().get(0).getValue());
        assertEquals(92.5, cpu.getData());
        // The formatted text is the result message, then one block per variable with its name and
        // a colon followed by its formatted value, each block ending with a blank line.
        assertEquals("CPU of h1 is 92.5%\n\ncpu:\nsuccess: true\n92.5%\n\noverload:\ntrue\n\n", back.format());
        assertEquals(result.format(), back.format());
    }

    @Test
    void noReturnReachedIsUndetermined() throws Exception {
        AnomalyAnalyzeResult result = analyzer().execute(new Params(Map.of("host", "h2")));

        assertEquals("Undetermined result", result.getResultMessage());
        assertFalse(result.isTriggerEvent());
        assertFalse(result.isCreatePlan());
        // For h2 the checker gives 40.0, so overload, the second variable, is false.
        assertEquals(false, result.getVars().get(1).getValue());
        AnomalyAnalyzeResult back = AnomalyAnalyzeResult.fromJson(result.toJson());
        assertFalse(back.isTriggerEvent());
        assertEquals(result.format(), back.format());
    }

    @Test
    void checkerExceptionStopsTheChain() {
        OperationException e = assertThrows(OperationException.class,
                () -> analyzer().execute(new Params(Map.of("host", "broken"))));
        // The thrown message names both the failing instrument and the checker's own error text.
        assertTrue(e.getMessage().contains("checkCpu"), e.getMessage());
        assertTrue(e.getMessage().contains("agent unreachable"), e.getMessage());
    }
}
