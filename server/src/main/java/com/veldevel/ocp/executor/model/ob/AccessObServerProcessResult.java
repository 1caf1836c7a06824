/*
 * Lombok-generated holder for a process check's result: a nullable accessibility flag, the exit
 * code and the captured output text.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AccessObServerProcessResult {

    private Boolean accessible;
    private Integer exitCode;
    private String output;
}
