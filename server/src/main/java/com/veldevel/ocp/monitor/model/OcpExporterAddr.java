/*
 * Lombok holder of one exporter endpoint: its id, URL, exporter type, host id, IP and status.
 */
package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.monitor.constants.ExporterType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpExporterAddr {

    private Long id;
    private String url;
    private ExporterType type;
    private Long hostId;
    private String ip;
    /**
     * The status is a free string rather than an enum.
     */
    private String status;
}
