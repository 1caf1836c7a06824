/*
 * A directory path on a host paired with an alias.
 */
package com.veldevel.ocp.core.model.host;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostDirectory {
    private String path;
    private String alias;
}
