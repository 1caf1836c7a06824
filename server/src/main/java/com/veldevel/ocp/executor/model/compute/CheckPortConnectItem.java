/*
 * Lombok data holder pairing one IP address string with a list of boxed port numbers.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CheckPortConnectItem {
    private String ip;
    private List<Integer> portList;
}
