/*
 * Describes one model vendor as a Lombok data object, built through the builder or either
 * constructor and documented for OpenAPI by the Schema annotations.
 */
package com.veldevel.ocp.ai.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "模型厂商信息")
public class LargeModelProvider {
    @Schema(description = "厂商ID")
    private Long id;

    /**
     * Kept apart from id, so the provider carries two separate identifiers, one marked as the
     * RAG-side one.
     */
    @Schema(description = "Rag侧厂商ID")
    private Long ragProviderId;

    @Schema(description = "厂商名称")
    private String name;

    @Schema(description = "大模型调用地址")
    private String baseUrl;

    /**
     * A Boolean wrapper, so it stays null until set instead of defaulting to false.
     */
    @Schema(description = "是否是内置厂商")
    private Boolean builtIn;

    @Schema(description = "厂商描述")
    private String description;

    /**
     * OffsetDateTime keeps the UTC offset along with the instant.
     */
    @Schema(description = "创建时间")
    private OffsetDateTime createTs;

    @Schema(description = "更新时间")
    private OffsetDateTime updateTs;
}
