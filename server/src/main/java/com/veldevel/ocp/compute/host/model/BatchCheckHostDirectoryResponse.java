/*
 * Response body for a batch directory check across several hosts. It pairs an acceptance flag with
 * a list of per-host results, each nesting per-directory permission outcomes.
 */
package com.veldevel.ocp.compute.host.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class BatchCheckHostDirectoryResponse {
    @Schema(description = "测试是否成功，只要后端接口成功接收请求，即为true，具体的测试结果详见testResults；"
            + "若某个主机凭证缺失，则接口返回异常提示")
    private Boolean successful;

    /**
     * One entry per host, holding both passed and failed checks.
     */
    @Schema(description = "主机目录测试结果详情，包含所有主机测试结果，包含成功或者失败，失败会有具体的失败提示信息")
    private List<CheckHostDirectoryResult> testResults;
}
