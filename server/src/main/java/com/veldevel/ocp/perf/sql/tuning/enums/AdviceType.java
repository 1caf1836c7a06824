/*
 * Each constant derives its three i18n keys from one prefix at construction, and Lombok getters
 * expose them.
 */
package com.veldevel.ocp.perf.sql.tuning.enums;

import lombok.Getter;

/**
 * Kinds of SQL tuning advice with their i18n keys.
 */
@Getter
public enum AdviceType {
    INDEX_CREATION("ocp.perf.sql-tuning.index-creation"),
    PLAN_BINDING("ocp.perf.sql-tuning.plan-binding");

    private final String title;
    private final String diagnosisKey;
    private final String suggestionKey;

    /**
     * For example, PLAN_BINDING yields ocp.perf.sql-tuning.plan-binding-title, -diagnosis and
     * -suggestion, so title holds a key, not text.
     */
    AdviceType(String prefix) {
        this.title = prefix + "-title";
        this.diagnosisKey = prefix + "-diagnosis";
        this.suggestionKey = prefix + "-suggestion";
    }
}
