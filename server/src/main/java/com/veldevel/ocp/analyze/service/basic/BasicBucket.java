package com.veldevel.ocp.analyze.service.basic;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A raw histogram bucket: its key (the lower bound as decimal text), its document count and the
 * aggregation results per field.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasicBucket {

    private String key;
    private long count;
    private Map<String, Map<Aggregator, Double>> aggregationResults;
}
