package com.veldevel.ocp.perf.oas.model;

import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;

import java.util.List;

import lombok.Data;

/**
 * Tuning advice for one SQL of a tenant, with its i18n texts.
 */
@Data
public class SqlTuningAdvice {
    private AdviceType type;
    private Long tenantId;
    private String tenantName;
    private String dbName;
    private String sqlId;
    private String sqlText;
    private String title;
    private String diagnosis;
    private String suggest;
    private List<IndexCreationAdvice> indexCreationAdvices;
}
