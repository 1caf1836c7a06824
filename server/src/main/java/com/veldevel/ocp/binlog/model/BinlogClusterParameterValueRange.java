/*
 * Holds the allowed range of a parameter's value as strings: a type, an explicit list of allowed
 * values, and maximum and minimum bounds.
 */
package com.veldevel.ocp.binlog.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "取值范围")
public class BinlogClusterParameterValueRange {

    String type;

    List<String> allowedValues;

    String maxValue;

    String minValue;
}
