/*
 * Lombok data holder for one log line with its level, timestamp and the file name, id and offset
 * it came from.
 */
package com.veldevel.ocp.executor.model.compute;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AgentLogEntry {
    private OffsetDateTime logAt;
    private String logLevel;
    private String logLine;
    private String fileName;
    private String fileId;
    /**
     * Boxed Long, so it is null until set.
     */
    private Long fileOffset;
}
