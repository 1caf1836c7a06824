package com.veldevel.ocp.inspection.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An inspection item of a report: its id, its stable identifier and its name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InspectionItemOverview {
    public Long id;
    public Long identifier;
    public String name;
}
