/*
 * Holds one node's resource metrics as read from snake_case JSON, with CPU, memory and disk
 * figures grouped into nested objects that Jackson binds through the annotated field names.
 */
package com.veldevel.ocp.binlogsdk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class BinlogNodeMetric {

    /**
     * No JsonProperty here, so the JSON key is the field name "ip" itself.
     */
    private String ip;

    @JsonProperty("node_id")
    private String nodeId;

    @JsonProperty("cpu_status")
    private CpuStatus cpuStatus;

    @JsonProperty("memory_status")
    private MemoryStatus memoryStatus;

    @JsonProperty("disk_status")
    private DiskStatus diskStatus;

    /**
     * Static nesting lets Jackson create these without an outer instance, and boxed fields stay
     * null when a key is absent.
     */
    @Data
    public static class CpuStatus {
        @JsonProperty("cpu_count")
        private Double cpuCount; // cpu总核数

        @JsonProperty("cpu_used_ratio")
        private Double cpuUsedRatio; // 使用率
    }
    @Data
    public static class MemoryStatus {
        @JsonProperty("mem_total_size_mb")
        private Long memTotalSizeMb; // 总内存大小 MB

        @JsonProperty("mem_used_size_mb")
        private Long memUsedSizeMb; // 已使用大小 MB

        @JsonProperty("mem_used_ratio")
        private Double memUsedRatio; // 使用率
    }
    @Data
    public static class DiskStatus {
        @JsonProperty("disk_total_size_mb")
        private Long diskTotalSizeMb; // 总磁盘大小 MB

        @JsonProperty("disk_used_size_mb")
        private Long diskUsedSizeMb; // 总磁盘使用大小 MB

        @JsonProperty("disk_used_ratio")
        private Double diskUsedRatio; // 使用率
    }
}
