/*
 * Lombok data holder for one document's title, path and content, with builder and both
 * constructors.
 */
package com.veldevel.ocp.ai.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocDetail {

    private String title;

    private String path;

    private String content;
}
