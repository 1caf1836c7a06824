package com.veldevel.ocp.core.metadb.repo.ob.entity;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A license record of an OB cluster.
 */
@Data
@NoArgsConstructor
public class ObLicenseInfoEntity {
    private Long id;
    private Long clusterId;
    private String licenseType;
    private OffsetDateTime expiredTime;
}
