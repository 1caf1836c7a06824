package com.veldevel.ocp.core.tag.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A tag to put on a resource: key and value. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourceTagRequest {

    private String key;
    private String value;
}
