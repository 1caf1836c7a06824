/*
 * Immutable, builder-built description of a plan: four ordered lists of operation definitions
 * (analyzers, pre-checkers, operations, post-checkers), the parameter that names its target, a
 * free-form meta map and timing durations. getTargetId reads the target from run Params,
 * getMetaValue gives typed meta lookups such as the customParams list read by ParamDefinition, and
 * requiredParamNames merges the parameter names of every operation.
 */
package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.selfcure.common.OperationDefinition;
import com.veldevel.ocp.selfcure.common.Params;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Data
@Builder
@Slf4j
public class PlanDefinition {
    // 案例定义 id
    private final Long id;

    // 案例名称
    private final String name;

    private final List<OperationDefinition<Params>> analyzerDefinitions;

    private final List<OperationDefinition<?>> preCheckerDefinitions;

    private final List<OperationDefinition<?>> operationDefinitions;

    private final List<OperationDefinition<?>> postCheckerDefinitions;

    // 执行前是否需要确认
    private final boolean needConfirmation;

    // 保存在 params 中的目标对象参数名，如 targetParamName=host-id, paramValue=host-1
    private final String targetParamName;

    // 目标对象类型。限定了 targetParamName 指向的参数的含义
    private final String targetType;

    @Getter
    private final Map<String, Object> meta;

    // 定义该案例互斥时长
    private final Duration exclusiveDuration;

    // 定义该案例有效时长
    private final Duration expireDuration;

    public String getTargetId(Params params) {
        return params.get(targetParamName);
    }

    @SuppressWarnings("unchecked")
    public <T> T getMetaValue(String key, T defaultValue) {
        // Returns the default when there is no meta and when the key is absent, but a key mapped
        // to null yields null; the unchecked cast means a wrong T fails only where the caller uses
        // the result.
        if (meta == null) {
            return defaultValue;
        }
        return (T) meta.getOrDefault(key, defaultValue);
    }

    public Set<String> requiredParamNames() {
        // A TreeSet returns the names sorted and without duplicates; all four lists must be
        // non-null, or Collection::stream throws.
        Set<String> ret = new TreeSet<>();
        Stream.of(analyzerDefinitions, preCheckerDefinitions, operationDefinitions, postCheckerDefinitions)
            .flatMap(Collection::stream)
            .forEach(operation -> ret.addAll(operation.paramNames()));
        return ret;
    }
}
