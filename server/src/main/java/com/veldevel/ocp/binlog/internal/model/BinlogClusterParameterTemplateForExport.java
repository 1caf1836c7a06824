package com.veldevel.ocp.binlog.internal.model;

import com.veldevel.ocp.binlog.model.BinlogClusterParameter;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The YAML form of a binlog cluster parameter template (export and import).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinlogClusterParameterTemplateForExport {

    private String name;

    private String description;

    private List<BinlogClusterParameter> parameters;
}
