/*
 * Input for a link check: the proxyro password and the OB cluster ids.
 */
package com.veldevel.ocp.core.model.obproxy;

import java.util.List;

import lombok.Data;

@Data
public class CheckObLinkParam {
    private String proxyroPassword;
    private List<Long> obClusterIds;
}
