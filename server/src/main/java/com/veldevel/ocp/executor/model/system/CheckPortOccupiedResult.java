/*
 * Reports whether a port is in use; the primitive flag defaults to false when not set.
 */
package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortOccupiedResult {

    private boolean occupied;

}
