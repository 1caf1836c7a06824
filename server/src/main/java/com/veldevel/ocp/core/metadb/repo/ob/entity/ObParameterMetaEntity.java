/*
 * Plain Lombok data class, not a JPA entity, with getters, setters and a no-arg constructor.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Description of one OB parameter.
 */
@Data
@NoArgsConstructor
public class ObParameterMetaEntity {
    private Long id;
    private String name;
    private String defaultValue;
    private String description;
}
