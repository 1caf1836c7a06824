/*
 * Lists index schema-advice kinds, each holding message keys for its type label, diagnosis,
 * suggestion and object type, read through Lombok getters; both constants share one object-type
 * key.
 */
package com.veldevel.ocp.perf.sql.diag.model;

import lombok.Getter;

@Getter
public enum SchemaAdviceType {
    INDEX_REDUNDANT("ocp.perf.schema-advisor.index.redundant.type",
            "ocp.perf.schema-advisor.index.redundant.diagnosis",
            "ocp.perf.schema-advisor.index.redundant.suggestion",
            "ocp.perf.schema-advisor.index.object.type"),
    INVALID_INDEX("ocp.perf.schema-advisor.index.invalid.type",
            "ocp.perf.schema-advisor.index.invalid.diagnosis",
            "ocp.perf.schema-advisor.index.invalid.suggestion",
            "ocp.perf.schema-advisor.index.object.type");

    private String type;
    private String suggestionKey;
    private String diagnosisKey;
    private String objectType;

    /**
     * Arguments bind by this parameter order, so each constant's second string is its diagnosis
     * key and third its suggestion key, though suggestionKey is declared before diagnosisKey.
     */
    SchemaAdviceType(String type, String diagnosisKey, String suggestionKey, String objectType) {
        this.type = type;
        this.diagnosisKey = diagnosisKey;
        this.suggestionKey = suggestionKey;
        this.objectType = objectType;
    }
}
