package com.veldevel.ocp.core.model.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An obproxy cluster as the API shows it: its servers, the OB clusters it links to and a summary
 * of its server versions.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyCluster {

    private Long id;

    private String name;

    private ObproxyWorkMode workMode;

    private String configUrl;

    private String address;

    private Integer port;

    private ObproxyClusterStatus clusterStatus;

    /**
     * The lowest version among the servers, null without servers.
     */
    private String minVersion;

    @Builder.Default
    private List<VersionStatInfo> versions = new ArrayList<>();

    @Builder.Default
    private List<ObproxyServer> obproxies = new ArrayList<>();

    @Builder.Default
    private List<ObLink> obLinks = new ArrayList<>();

    @Builder.Default
    private List<Tag> tags = new ArrayList<>();

    private String description;

    private String creator;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Tag {
        private String key;
        private String value;
    }
}
