/*
 * Models a tenant's binlog status for Jackson: cluster and tenant names, a binlog instance id,
 * nested resource metrics and a list of binlog files. Lombok's @Data generates the accessors,
 * equals, hashCode and toString, and the nested classes hold data only.
 */
package com.veldevel.ocp.binlogsdk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ObTenantBinlogStatus {

    private String obClusterName;
    private String obTenantName;

    /**
     * The key binlog_instance differs from the field name, so renaming the field alone keeps the
     * same JSON key.
     */
    @JsonProperty("binlog_instance")
    private String binlogInstanceId;

    @JsonProperty("resources_metrics")
    private ResourceMetrics resourceMetrics;

    @JsonProperty("binlog_files")
    private List<BinlogFile> binlogFiles;

    /**
     * Jackson leaves any sub-status whose key is absent as null.
     */
    @Data
    public static class ResourceMetrics {

        @JsonProperty("client_id")
        private String clientId;

        @JsonProperty("pid")
        private Integer pid;

        @JsonProperty("cpu_status")
        private CpuStatus cpuStatus;

        @JsonProperty("memory_status")
        private MemoryStatus memoryStatus;

        @JsonProperty("disk_status")
        private DiskStatus diskStatus;

        @JsonProperty("network_status")
        private NetworkStatus networkStatus;
    }

    @Data
    public static class CpuStatus {

        /**
         * Boxed types here and below let a missing key stay null rather than zero.
         */
        @JsonProperty("cpu_count")
        private Integer cpuCount;

        @JsonProperty("cpu_used_ratio")
        private Double cpuUsedRatio;
    }

    @Data
    public static class MemoryStatus {

        @JsonProperty("mem_total_size_mb")
        private Long memTotalSizeMb;

        @JsonProperty("mem_used_ratio")
        private Double memUsedRatio;

        @JsonProperty("mem_used_size_mb")
        private Long memUsedSizeMb;
    }

    @Data
    public static class DiskStatus {

        @JsonProperty("disk_total_size_mb")
        private Long diskTotalSizeMb;

        @JsonProperty("disk_usage_size_process_mb")
        private Long diskUsageSizeProcessMb;

        @JsonProperty("disk_used_ratio")
        private Double diskUsedRatio;

        @JsonProperty("disk_used_size_mb")
        private Long diskUsedSizeMb;
    }

    @Data
    public static class NetworkStatus {

        @JsonProperty("network_rx_bytes")
        private Long networkRxBytes;

        @JsonProperty("network_wx_bytes")
        private Long networkWxBytes;
    }

    /**
     * Pairs each file's name with its size.
     */
    @Data
    public static class BinlogFile {

        @JsonProperty("binlog_name")
        private String binlogName;

        @JsonProperty("binlog_size")
        private Long binlogSize;
    }
}
