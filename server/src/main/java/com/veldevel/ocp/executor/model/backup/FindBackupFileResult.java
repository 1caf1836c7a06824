/*
 * Wraps a list of strings as a result object, with Lombok-generated getters, setters, builder and
 * constructors.
 */
package com.veldevel.ocp.executor.model.backup;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FindBackupFileResult {
    private List<String> files;
}
