package com.veldevel.ocp.statistics.overview.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many resources of a kind are in one status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StatusStatistics {

    private String status;
    private Long count;
}
