/*
 * Holds metric time series as plain data: a metric name with timestamped numeric readings, plus a
 * list of name/value labels. MetricStringValuesWithLabels pairs one series with its labels and
 * prints the label values first.
 */
package com.veldevel.ocp.perf.awr.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

public class Metric {

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TimestampStringValue {
        /**
         * The timestamp stays as unparsed text.
         */
        public String timestampStr;
        public Double value;

        public String toString() {
            return "timestamp: " + timestampStr + " value: " + value;
        }
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class MetricWithStringValues {
        public String metricName;
        public List<TimestampStringValue> values;

        public String toString() {
            // Joining with no separator gives the name, a carriage return, then the list's own
            // string form.
            return metricName + StringUtils.join(new Object[] {"\r", values});
        }
    }

    @Data
    @Builder
    public static class Label {
        public String labelName;
        public String labelValue;

        public String toString() {
            // Only the value is printed, so a Labels list shows bracketed values without their
            // names.
            return labelValue;
        }
    }

    @Builder
    @ToString
    @NoArgsConstructor
    @EqualsAndHashCode(callSuper = true)
    public static class Labels extends ArrayList<Label> {
        private static final long serialVersionUID = 7399617651106565200L;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MetricStringValuesWithLabels {
        public MetricWithStringValues values;
        public Labels labels;

        public String toString() {
            // Throws NullPointerException if labels or values is unset, as after the no-argument
            // constructor.
            return labels.toString() + " " + values.toString();
        }
    }

}
