/*
 * Lombok holder of the stat row level to read; boxed, so it may be null.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatSpec {
    public Integer level;
}
