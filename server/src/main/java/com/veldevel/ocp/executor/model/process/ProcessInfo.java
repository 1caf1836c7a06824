/*
 * Each process carries its pid, user and start command, with a list of ports that stays null
 * unless set.
 */
package com.veldevel.ocp.executor.model.process;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A process found on a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessInfo {
    private Long pid;
    private String name;
    private String user;
    private String startCommand;
    private List<Integer> ports;
}
