package com.veldevel.ocp.binlog.internal.model;

import com.veldevel.ocp.binlog.model.BinlogClusterParameterInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A template item: the parameter's metadata and the value the template gives it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinlogClusterParameterWithValue {

    private BinlogClusterParameterInfo parameter;

    private String value;
}
