/*
 * Holds one collection item's name and title under a named scenario with an integer status; Lombok
 * supplies accessors, constructors and a builder.
 */
package com.veldevel.ocp.collector.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CollectScenarioItemDTO {

    private Long id;

    private String scenarioName;

    private String itemName;

    private String itemTitle;

    private int status;
}
