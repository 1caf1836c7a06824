/*
 * Holds a proxy address and port as a Lombok data bean with a builder and both constructors.
 */
package com.veldevel.ocp.odpsdk;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JdbcSocksProxy {
    private String proxyAddress;
    private Integer proxyPort;
}
