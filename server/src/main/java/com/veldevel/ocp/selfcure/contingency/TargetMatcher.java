/*
 * Decides whether a set of parameters is selected by a list of target rules read from JSON.
 * fromString builds the matcher. matchParams tries each rule through ruleMatches, which checks the
 * rule's target and then its exceptions through targetEntryMatches. Matching any one rule selects
 * the params, and reverseSelect inverts that outcome.
 */
package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.selfcure.common.Params;
import com.veldevel.ocp.selfcure.common.utils.JsonUtil;
import com.veldevel.ocp.selfcure.common.utils.TargetTypes;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TargetMatcher {
    private boolean reverseSelect;
    private List<Rule> rules;

    public static TargetMatcher fromString(String targetMatcherString) {
        // A null or empty string yields a matcher with no rules, so matchParams accepts every
        // params object.
        if (targetMatcherString == null || targetMatcherString.isEmpty()) {
            return new TargetMatcher();
        }
        return JsonUtil.fromJson(targetMatcherString, TargetMatcher.class);
    }

    public boolean matchParams(Params params) {
        if (rules == null || rules.isEmpty()) {
            // This returns before reverseSelect is read, so an empty rule list accepts the params
            // even when reversal is on.
            return true;
        }

        boolean matched = false;
        for (Rule rule : rules) {
            if (ruleMatches(rule, params)) {
                matched = true;
                break;
            }
        }

        if (reverseSelect) {
            return !matched;
        }

        return matched;
    }

    boolean targetEntryMatches(TargetEntry target, Params params) {
        String paramName = TargetTypes.toParamName(target.getTargetType());
        // An entry whose type maps to no parameter name never matches, so such an except entry
        // excludes nothing.
        if (paramName == null) {
            return false;
        }
        // Objects.equals lets a null targetId match when the looked-up parameter value is also
        // null.
        return Objects.equals(target.getTargetId(), params.get(paramName));
    }

    boolean ruleMatches(Rule rule, Params params) {
        TargetEntry target = rule.getTarget();
        if (!targetEntryMatches(target, params)) {
            return false;
        }

        if (rule.getExcept() == null || rule.getExcept().isEmpty()) {
            return true;
        }

        for (TargetEntry except : rule.getExcept()) {
            if (targetEntryMatches(except, params)) {
                return false;
            }
        }

        return true;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TargetEntry {
        private String targetType;
        private String targetId;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Rule {
        private TargetEntry target;
        private List<TargetEntry> except;
    }
}
