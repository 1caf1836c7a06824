package com.veldevel.ocp.storage.softwarepackage.param;

import java.util.Set;

import lombok.Builder;
import lombok.Data;

/**
 * Distinct versions, operating systems and architectures, built through Lombok's builder. Sets
 * hold each value once.
 */
@Data
@Builder
public class SoftwarePackageFilterMeta {

    private Set<String> versions;
    private Set<String> operatingSystems;
    private Set<String> architectures;

}
