/*
 * Lombok data holder bundling a list of log entries with a file id and an offset of its own.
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
public class AgentQueryLogResult {
    private List<AgentLogEntry> logEntries;
    private String fileId;
    private Long fileOffset;
}
