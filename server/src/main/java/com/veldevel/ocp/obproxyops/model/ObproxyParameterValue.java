/*
 * Pairs a single parameter value with the names of the obproxies it applies to. JsonInclude with
 * no arguments keeps the default of writing every property, nulls included.
 */
package com.veldevel.ocp.obproxyops.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@JsonInclude
@Builder
@Data
@Schema(description = "obproxy parameter value", accessMode = Schema.AccessMode.READ_ONLY)
public class ObproxyParameterValue {

    @Schema(description = "值")
    private String value;

    @Schema(description = "obproxy列表")
    private List<String> obproxies;

    /**
     * For value 10 and obproxies p1 and p2 this gives 10:<p1,p2>. obproxies must not be null here,
     * because String.join does not accept a null list.
     */
    @Override
    public String toString() {
        return value + ":<" + String.join(",", obproxies) + ">";
    }
}
