/*
 * Lombok holder for one Ob error: its code, its name and a description.
 */
package com.veldevel.ocp.alarm.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpObErrorCode {

    private String code;
    private String name;
    private String description;
}
