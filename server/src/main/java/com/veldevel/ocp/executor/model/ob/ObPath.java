/*
 * Groups the three directories used by an install (install, data and log) as plain nullable
 * strings with Lombok-generated accessors, equality and builder.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObPath {

    private String installPath;
    private String dataPath;
    private String logPath;

}
