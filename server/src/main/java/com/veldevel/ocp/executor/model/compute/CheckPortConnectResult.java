/*
 * Lombok data holder with two separate boolean flags and a list of IP and port items.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CheckPortConnectResult {
    /**
     * Both flags are primitives, so they are false unless set.
     */
    private boolean allConnectable;
    private boolean allNotConnectable;
    private List<CheckPortConnectItem> failedList;
}
