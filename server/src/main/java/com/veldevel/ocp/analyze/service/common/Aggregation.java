/*
 * Groups aggregators under one field name; addAggregator appends and returns the same instance so
 * calls can be chained, and getAggregators hands back the live list rather than a copy.
 */
package com.veldevel.ocp.analyze.service.common;

import com.veldevel.ocp.analyze.service.basic.Aggregator;

import java.util.ArrayList;
import java.util.List;

public class Aggregation {

    private final String aggregationField;
    private final List<Aggregator> aggregators = new ArrayList<>();

    public Aggregation(String aggregationField) {
        this.aggregationField = aggregationField;
    }

    public String getAggregationField() {
        return aggregationField;
    }

    public Aggregation addAggregator(Aggregator aggregator) {
        aggregators.add(aggregator);
        return this;
    }

    public List<Aggregator> getAggregators() {
        return aggregators;
    }

}
