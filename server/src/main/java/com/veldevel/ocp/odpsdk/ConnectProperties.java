package com.veldevel.ocp.odpsdk;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Where and as whom to connect to an ODP. The password never appears in toString, because the
 * properties are logged and kept in OdpConnectFailedException.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {
    private String address;
    private int port;
    private String username;
    @ToString.Exclude
    private String password;
    private String tenantName;
    private String clusterName;

    /**
     * The user name as the proxy expects it: user[@tenant][#cluster]. A name that already carries
     * a tenant or cluster part is used as given.
     */
    public String getFullUsername() {
        if (username == null || username.contains("@") || username.contains("#")) {
            return username;
        }
        StringBuilder sb = new StringBuilder(username);
        if (tenantName != null && !tenantName.isEmpty()) {
            sb.append('@').append(tenantName);
        }
        if (clusterName != null && !clusterName.isEmpty()) {
            sb.append('#').append(clusterName);
        }
        return sb.toString();
    }

    @ToString.Include(name = "password")
    private String maskedPassword() {
        return password == null ? null : "******";
    }
}
