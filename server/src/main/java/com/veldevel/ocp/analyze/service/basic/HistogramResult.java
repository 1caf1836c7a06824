package com.veldevel.ocp.analyze.service.basic;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The buckets of a histogram query, in bucket order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HistogramResult<T> {

    private List<T> buckets;
}
