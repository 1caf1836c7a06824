/*
 * Lombok data holder for a collector scenario: id, name, display name and description, with a
 * builder.
 */
package com.veldevel.ocp.collector.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectorScenario {

    private Long id;

    private String name;

    private String displayName;

    private String description;
}
