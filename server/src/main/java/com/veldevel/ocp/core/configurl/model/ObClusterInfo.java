package com.veldevel.ocp.core.configurl.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An OB cluster as the config server sees it: its metadb id, name, OB cluster id, group and the
 * root server JSON last reported.
 */
@Data
@NoArgsConstructor
public class ObClusterInfo {
    private Long id;
    private String name;
    private Long obClusterId;
    private String type;
    private String groupName;
    private String rootserverJson;
}
