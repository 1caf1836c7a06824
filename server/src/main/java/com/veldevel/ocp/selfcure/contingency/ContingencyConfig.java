/*
 * Binds an event name and optional level to a named plan. It maps event labels to plan parameters
 * and can restrict which targets qualify.
 */
package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.selfcure.common.Params;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class ContingencyConfig {
    private Long id;
    private String eventName;
    private String level;
    private String planName;
    private String displayName;
    private String displayNameI18nKey;
    private String targetParamName;
    private Map<String, String> paramMap;
    private TargetMatcher targetMatcher;
    private boolean enabled;
    /**
     * Stays true unless it is set otherwise.
     */
    private boolean needConfirmation = true;
    private Map<String, String> customParams;
    private boolean preset;


    /**
     * Renames labels through paramMap and drops those that are absent, so paramMap {pod->target}
     * with labels {pod=a, ns=b} gives params {target=a}.
     */
    public Params labelsToParams(Map<String, String> labels) {
        Map<String, String> params = new HashMap<>();
        paramMap.forEach((label, paramKey) -> {
            String value = labels.get(label);
            if (value != null) {
                params.put(paramKey, value);
            }
        });
        return new Params(params);
    }

    public boolean checkLevel(String inputLevel) {
        // A null or empty level matches any input level, including null.
        if (level != null && !level.isEmpty()) {
            return level.equals(inputLevel);
        }
        return true;
    }

    public boolean checkTarget(Params params) {
        // With no matcher, every target passes.
        if (targetMatcher == null) {
            return true;
        }
        return targetMatcher.matchParams(params);
    }

}
