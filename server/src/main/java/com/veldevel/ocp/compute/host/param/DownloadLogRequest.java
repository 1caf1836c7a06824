/*
 * Options for a log download: which log types and custom logs to include, an optional time window
 * and a keyword filter.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.file.LogFileType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@Schema(description = "下载日志参数")
public class DownloadLogRequest {

    /**
     * Both lists start empty, so an omitted field reads as an empty list, not null.
     */
    @Schema(description = "日志类型")
    List<LogFileType> logTypes = new ArrayList<>();

    @Schema(description = "用户自定义log")
    List<String> userDefinedLogs = new ArrayList<>();

    @Schema(description = "起始时间")
    private OffsetDateTime startTime;
    @Schema(description = "结束时间")
    private OffsetDateTime endTime;

    /**
     * Defaults to empty rather than null when not supplied.
     */
    @Schema(description = "关键字")
    private String keyword = "";

}
