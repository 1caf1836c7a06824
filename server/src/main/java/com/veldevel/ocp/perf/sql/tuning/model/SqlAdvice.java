package com.veldevel.ocp.perf.sql.tuning.model;

import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;

import lombok.Data;

/**
 * One tuning advice for a SQL, rendered with i18n title, diagnosis and suggestion.
 */
@Data
public class SqlAdvice {
    private AdviceType type;
    private String title;
    private String diagnosis;
    private String suggestion;
}
