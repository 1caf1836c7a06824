/*
 * Lombok holder for a list of names; @Data still adds public accessors although the field is
 * package-private.
 */
package com.veldevel.ocp.executor.model.pkg;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InstalledPackageNamesResult {
    List<String> names;
}
