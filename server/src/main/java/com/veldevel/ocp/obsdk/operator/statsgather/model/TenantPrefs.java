/*
 * One tenant preference as a name and value pair, both kept as text.
 */
package com.veldevel.ocp.obsdk.operator.statsgather.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantPrefs {

    private String name;
    private String value;
}
