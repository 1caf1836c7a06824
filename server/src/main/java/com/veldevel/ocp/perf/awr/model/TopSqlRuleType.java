/*
 * Lists the ten metrics by which top SQL can be ranked and dispatches each one to matching code
 * without a switch. Each constant overrides detect to call its own method on a caller-supplied
 * Detector, passing the context through unchanged and returning whatever that method returns. A
 * caller implements Detector once, with one method per metric, and calls rule.detect(detector,
 * context) to get the result for that rule. transform applies one function to every constant and
 * gathers the results in declaration order. Adding a constant means overriding detect for it and
 * usually adding a matching Detector method.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum TopSqlRuleType {
    @Schema(description = "以响应时间为规则")
    BY_ELAPSED_TIME() {
        // Every constant follows this same pattern: it forwards the context to exactly one
        // Detector method and returns that method's result unchanged.
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            return detector.byElapsedTime(context);
        }
    },
    @Schema(description = "以cpu time 为规则")
    BY_CPU_TIME() {
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            return detector.byCpuTime(context);
        }
    },
    @Schema(description = "以io wait time 为规则")
    BY_IO_WAIT_TIME() {
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            return detector.byIoWaitTime(context);
        }
    },
    @Schema(description = "以net wait time 为规则")
    BY_NET_WAIT_TIME() {
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            return detector.byNetWaitTime(context);
        }
    },
    @Schema(description = "以逻辑读次数为规则")
    BY_LOGICAL_READS() {
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            // BY_LOGICAL_READS dispatches to the method spelled byLogicReads, so the constant name
            // and the method name differ here.
            return detector.byLogicReads(context);
        }
    },
    @Schema(description = "以物理读次数为规则")
    BY_PHYSICAL_READS() {
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            return detector.byPhysicalReads(context);
        }
    },
    @Schema(description = "以执行次数为规则")
    BY_EXECUTIONS() {
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            return detector.byExecutions(context);
        }
    },
    @Schema(description = "以影响行数为规则")
    BY_AFFECTED_ROWS() {
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            return detector.byAffectedRows(context);
        }
    },
    @Schema(description = "以远程执行次数为规则")
    BY_REMOTE_EXECUTIONS() {
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            return detector.byRemoteExecutions(context);
        }
    },
    @Schema(description = "以分布式执行次数为规则")
    BY_DISTRIBUTE_EXECUTIONS() {
        @Override
        public <TContext, TResult> TResult detect(
                Detector<TContext, TResult> detector,
                TContext                    context) {
            return detector.byDistributeExecutions(context);
        }
    };


    /**
     * Because detect is abstract, every constant must supply a body, so the compiler rejects a new
     * constant that has no dispatch. The caller's Detector fixes the result type.
     */
    public abstract <TContext, TResult> TResult detect(
            Detector<TContext, TResult> handler,
            TContext                    context);

    /**
     * Calls func once per constant in the order of values() and returns one result per constant,
     * ten in all. For example, transform(Enum::name) yields a list that starts with
     * BY_ELAPSED_TIME and ends with BY_DISTRIBUTE_EXECUTIONS.
     */
    public static <T> List<T> transform(Function<TopSqlRuleType, T> func) {
        return Arrays.asList(TopSqlRuleType.values()).stream()
                .map(func::apply).collect(Collectors.toList());
    }

    /**
     * Has one method per rule, and each constant calls only its own method. An implementation
     * therefore covers all ten rules, and the same context value reaches whichever method the rule
     * selects.
     */
    public interface Detector<TContext, TResult> {

        TResult byElapsedTime(TContext context);

        TResult byCpuTime(TContext context);

        TResult byIoWaitTime(TContext context);

        TResult byNetWaitTime(TContext context);

        /**
         * Reached from BY_LOGICAL_READS despite the shorter spelling.
         */
        TResult byLogicReads(TContext context);

        TResult byPhysicalReads(TContext context);

        TResult byExecutions(TContext context);

        TResult byAffectedRows(TContext context);

        TResult byRemoteExecutions(TContext context);

        TResult byDistributeExecutions(TContext context);
    }

}
