/*
 * Adapts AnomalyAnalyzeResult to the DataType contract under the name "anomalyAnalyzeResult". It
 * passes JSON conversion and formatting straight to the result's own methods. INSTANCE is a
 * ready-made shared object, since the class holds no state.
 */
package com.veldevel.ocp.selfcure.analyze;

import com.veldevel.ocp.selfcure.common.DataType;

public class AnomalyAnalyzeResultDataType implements DataType<AnomalyAnalyzeResult> {

    public static final String NAME = "anomalyAnalyzeResult";
    public static final AnomalyAnalyzeResultDataType INSTANCE = new AnomalyAnalyzeResultDataType();

    public String name() {
        return NAME;
    }

    @Override
    public AnomalyAnalyzeResult fromJson(String json) {
        return AnomalyAnalyzeResult.fromJson(json);
    }

    @Override
    public String toJson(AnomalyAnalyzeResult o) {
        return o.toJson();
    }

    @Override
    public String toString() {
        return NAME;
    }

    @Override
    public String format(AnomalyAnalyzeResult data) {
        return data.format();
    }
}
