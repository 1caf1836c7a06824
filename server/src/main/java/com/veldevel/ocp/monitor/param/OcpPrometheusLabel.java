/*
 * Key/value pair used as a label filter in metric queries. The query matches the key exactly and
 * the value ignoring case.
 */
package com.veldevel.ocp.monitor.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpPrometheusLabel {

    private String key;
    private String value;
}
