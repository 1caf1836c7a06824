/*
 * Lombok data and builder holder for an extraction result: a boxed flag that may be null, plus two
 * path strings.
 */
package com.veldevel.ocp.executor.model.pkg;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExtractPackageResult {
    private Boolean extractAll;
    private String basePath;
    private String filePath;
}
