package com.veldevel.ocp.core.metadb.repo.ob.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which OB versions a parameter meta applies to.
 */
@Data
@NoArgsConstructor
public class ObParameterMetaVersionAssociationEntity {
    private Long id;
    private String version;
    private Long parameterMetaId;
}
