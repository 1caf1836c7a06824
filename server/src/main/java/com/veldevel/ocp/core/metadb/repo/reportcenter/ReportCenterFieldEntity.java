package com.veldevel.ocp.core.metadb.repo.reportcenter;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A column a report of one type can hold: level 1 for the report's rows, level 2 for their
 * segment rows (servers, units).
 */
@Entity
@Table(name = "report_center_field")
@Data
public class ReportCenterFieldEntity {

    @Id
    private Long id;

    @Enumerated(EnumType.STRING)
    private ReportType reportType;

    @Column(name = "`key`")
    private String key;

    private String name;

    @Column(name = "name_i18n_key")
    private String nameI18nKey;

    private Integer reportLevel;
}
