/*
 * Tests the contingency matching rules. It checks how ContingencyConfig maps alert labels to
 * parameters and filters by level and target, and how a TargetMatcher parsed from JSON applies
 * rules, per-rule exceptions and reverse selection. It also checks how a PlanDefinition collects
 * its required parameter names and exposes custom parameter definitions with typed parsing and
 * inclusive range checks. MATCHER is formatted with the reverseSelect flag so both directions
 * share one rule set.
 */
package com.veldevel.ocp.selfcure.contingency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.selfcure.common.OperationDefinition;
import com.veldevel.ocp.selfcure.common.OperationResult;
import com.veldevel.ocp.selfcure.common.OperationType;
import com.veldevel.ocp.selfcure.common.Params;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ContingencyMatchingTest {

    /**
     * The first rule selects cluster 1 except tenant 1002. The second rule selects host 7 with no
     * exception.
     */
    static final String MATCHER = "{\"reverseSelect\":%s,\"rules\":["
            + "{\"target\":{\"targetType\":\"OB_CLUSTER\",\"targetId\":\"1\"},"
            + "\"except\":[{\"targetType\":\"OB_TENANT\",\"targetId\":\"1002\"}]},"
            + "{\"target\":{\"targetType\":\"HOST\",\"targetId\":\"7\"}}]}";

    static Params target(String cluster, String tenant, String host) {
        return new Params(Map.of("ob_cluster_id", cluster, "ob_tenant_id", tenant, "host_id", host));
    }

    @Test
    void configMapsLabelsAndChecksLevelAndTarget() {
        ContingencyConfig config = new ContingencyConfig();
        config.setParamMap(Map.of("cluster", "ob_cluster_id", "tenant", "ob_tenant_id", "host", "host_id"));
        config.setLevel("critical");
        config.setTargetMatcher(TargetMatcher.fromString(String.format(MATCHER, false)));

        // Only labels named in paramMap are kept and renamed, so x is dropped.
        Params params = config.labelsToParams(Map.of("cluster", "1", "tenant", "1001", "host", "3", "x", "y"));
        assertEquals(Map.of("ob_cluster_id", "1", "ob_tenant_id", "1001", "host_id", "3"), params.toMap());
        assertTrue(config.checkLevel("critical"));
        assertFalse(config.checkLevel("warning"));
        assertTrue(config.checkTarget(params));
        // Cluster 2 fits neither rule and host 3 is not host 7, so the target is rejected.
        assertFalse(config.checkTarget(config.labelsToParams(Map.of("cluster", "2", "tenant", "1001", "host", "3"))));

        // With no level and no matcher set, any level and any target are accepted.
        config.setLevel(null);
        config.setTargetMatcher(null);
        assertTrue(config.checkLevel("warning"));
        assertTrue(config.checkTarget(target("2", "1001", "3")));
    }

    @Test
    void matcherAppliesRulesExceptionsAndReverseSelection() {
        TargetMatcher matcher = TargetMatcher.fromString(String.format(MATCHER, false));
        assertTrue(matcher.matchParams(target("1", "1001", "3")));
        // the exception rejects the cluster rule only; the host rule still matches
        assertFalse(matcher.matchParams(target("1", "1002", "3")));
        // Host 7 matches the second rule, which has no exception, so tenant 1002 is accepted here.
        assertTrue(matcher.matchParams(target("1", "1002", "7")));
        assertFalse(matcher.matchParams(target("2", "1001", "3")));

        // Reverse selection inverts the outcome: the target accepted above is rejected, and the
        // one rejected above is accepted.
        TargetMatcher reverse = TargetMatcher.fromString(String.format(MATCHER, true));
        assertFalse(reverse.matchParams(target("1", "1001", "3")));
        assertTrue(reverse.matchParams(target("1", "1002", "3")));

        // unknown target type never matches; an empty matcher accepts everything
        assertFalse(TargetMatcher.fromString("{\"rules\":[{\"target\":{\"targetType\":\"ZONE\"}}]}")
                .matchParams(target("1", "1001", "3")));
        assertTrue(TargetMatcher.fromString("").matchParams(target("1", "1001", "3")));
    }

    /**
     * Only paramNames matters to the plan checks; the stub's execute returns null and is never
     * called here.
     */
    static OperationDefinition<Object> op(String... paramNames) {
        return new OperationDefinition<>() {
            public OperationType type() { return OperationType.CHECKER; }
            public String name() { return "op"; }
            public Collection<String> paramNames() { return List.of(paramNames); }
            public OperationResult<Object> execute(Params params) { return null; }
        };
    }

    @Test
    void planDefinitionParamsAndCustomParamValidation() {
        PlanDefinition plan = PlanDefinition.builder().name("restart").targetParamName("host_id")
                .analyzerDefinitions(List.of())
                .preCheckerDefinitions(List.of(op("host_id", "port")))
                .operationDefinitions(List.of(op("timeout", "host_id")))
                .postCheckerDefinitions(List.of(op("port")))
                .meta(Map.of("customParams", List.of(
                        Map.of("name", "timeout", "type", "INT", "min", "1", "max", "10", "defaultValue", "5"),
                        Map.of("name", "ratio", "type", "FLOAT", "min", "0.5", "max", "1.5"),
                        Map.of("name", "comment", "type", "STRING"))))
                .build();

        assertEquals("h7", plan.getTargetId(new Params(Map.of("host_id", "h7", "port", "22"))));
        assertEquals("x", plan.getMetaValue("absent", "x"));
        // Names are gathered in first-seen order from pre-checkers, operations and post-checkers,
        // with duplicates dropped. The pre-checker gives host_id and port, the operation adds
        // timeout, and the repeated host_id and port are skipped.
        assertEquals(List.of("host_id", "port", "timeout"), List.copyOf(plan.requiredParamNames()));

        // Definitions come from the customParams meta list in its order: timeout, ratio, comment.
        List<ParamDefinition> defs = ParamDefinition.fromPlanDefinition(plan);
        assertEquals(3, defs.size());
        ParamDefinition timeout = defs.get(0);
        assertEquals(ParamDefinition.Type.INT, timeout.getType());
        assertEquals("5", timeout.getDefaultValue());
        // INT values parse to a Long, hence 7L rather than 7.
        assertEquals(7L, timeout.parseString("7"));
        // Both bounds are inclusive: 1 and 10 pass, while 0 and 11 fail.
        assertTrue(timeout.validate("1"));
        assertTrue(timeout.validate("10"));
        assertFalse(timeout.validate("0"));
        assertFalse(timeout.validate("11"));

        ParamDefinition ratio = defs.get(1);
        // FLOAT values parse to a Double and are checked against 0.5 to 1.5 inclusive, so 1.51 and
        // 0.49 fail.
        assertEquals(0.75, ratio.parseString("0.75"));
        assertTrue(ratio.validate("0.5"));
        assertTrue(ratio.validate("1.5"));
        assertFalse(ratio.validate("1.51"));
        assertFalse(ratio.validate("0.49"));

        ParamDefinition comment = defs.get(2);
        // A STRING parameter with no range returns the text unchanged and accepts it.
        assertEquals("any text", comment.parseString("any text"));
        assertTrue(comment.validate("any text"));

        // A plan with no meta yields no custom parameter definitions.
        assertTrue(ParamDefinition.fromPlanDefinition(PlanDefinition.builder().build()).isEmpty());
    }
}
