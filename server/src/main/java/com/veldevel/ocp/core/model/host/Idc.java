/*
 * An IDC model; HostMapperImpl.toIdc fills regionId and regionName only when the entity has a
 * region, else both stay null.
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
public class Idc {
    private Long id;
    private String name;
    private String description;
    private Long regionId;
    private String regionName;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
