/*
 * Input to a status analysis: a query text and a session id.
 */
package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

@Data
public class ObProxyStatusAnalyzeParam {
    private String query;
    private Long sessionId;
}
