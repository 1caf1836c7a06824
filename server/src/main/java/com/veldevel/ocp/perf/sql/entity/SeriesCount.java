/*
 * Pairs a timestamp with a count; Lombok generates accessors, a builder and both constructors.
 */
package com.veldevel.ocp.perf.sql.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SeriesCount {
    private Long timestamp;
    private Long count;
}
