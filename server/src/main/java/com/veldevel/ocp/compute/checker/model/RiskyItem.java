package com.veldevel.ocp.compute.checker.model;

import com.veldevel.ocp.core.i18n.InternationalizationParse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One risky check item.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RiskyItem {


    /**
     * Only checkItem and repairDescription carry the annotation; currentConfig does not.
     */
    @InternationalizationParse
    // The identifier of check item
    private String checkItem;

    // The current configuration of check item
    private Object currentConfig;

    // Whether the check item is repairable
    private boolean repairable;

    // Description of the repair
    @InternationalizationParse
    private String repairDescription;
}
