/*
 * A region model built by HostMapperImpl.toRegion, copying id, name, description and both
 * timestamps straight from the entity.
 */
package com.veldevel.ocp.core.model.host;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Region {
    private Long id;
    private String name;
    private String description;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
