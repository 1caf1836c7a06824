/*
 * Composite key of a cache row, embedded in CacheEntity; its Lombok equals and hashCode compare
 * both parts, so lookups match only when namespace and identifier both agree.
 */
package com.veldevel.ocp.core.metadb.repo.cache;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class CacheId implements Serializable {

    @Column(name = "namespace")
    private String namespace;

    @Column(name = "identifier")
    private String identifier;
}
