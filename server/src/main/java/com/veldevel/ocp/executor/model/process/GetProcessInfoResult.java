/*
 * Wraps the ProcessInfo list returned for a process lookup; the list is null when unset, not
 * empty.
 */
package com.veldevel.ocp.executor.model.process;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetProcessInfoResult {
    private List<ProcessInfo> processInfoList;
}
