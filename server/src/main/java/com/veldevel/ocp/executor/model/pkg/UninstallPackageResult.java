/*
 * Lombok holder with only a boxed changed flag, which stays null until set or built.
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
public class UninstallPackageResult {
    private Boolean changed;
}
