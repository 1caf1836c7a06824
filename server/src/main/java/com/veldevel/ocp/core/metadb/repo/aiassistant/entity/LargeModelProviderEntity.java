/*
 * Lombok data holder for a model provider: its id, name, API key and base URL, with generated
 * accessors and builder.
 */
package com.veldevel.ocp.core.metadb.repo.aiassistant.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LargeModelProviderEntity {

    private Long id;

    private String name;

    private String apiKey;

    private String baseUrl;
}
