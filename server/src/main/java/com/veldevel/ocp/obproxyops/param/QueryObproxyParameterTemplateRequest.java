/*
 * Builder-built query filter holding a single nameLike value for parameter templates.
 */
package com.veldevel.ocp.obproxyops.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryObproxyParameterTemplateRequest {
    private String nameLike;
}
