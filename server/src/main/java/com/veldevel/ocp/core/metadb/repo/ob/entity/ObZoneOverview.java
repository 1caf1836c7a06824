/*
 * Plain Lombok data holder, not an entity, with a zone's ids, name and status string.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ObZoneOverview {
    private Long id;
    private Long clusterId;
    private String name;
    private String status;
}
