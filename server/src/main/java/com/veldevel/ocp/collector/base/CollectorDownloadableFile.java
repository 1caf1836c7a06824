/*
 * Lombok-generated value type describing one downloadable file: name, path, byte size, server IP,
 * zone and host id.
 */
package com.veldevel.ocp.collector.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class CollectorDownloadableFile {

    private String fileName;
    private String filePath;
    private Double fileSizeBytes;
    private String svrIP;
    private String zone;
    private Long hostId;

}
