package com.veldevel.ocp.obsdk.connector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Where and as whom to connect to a cluster: a server's SQL address, the cluster and tenant names, the user
 * and an optional default database.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {
    private String address;
    private Integer port;
    private String clusterName;
    private String tenantName;
    private String username;
    @ToString.Exclude
    private String password;
    private String database;
    private ConnectionMode connectionMode;

    /**
     * The login the cluster expects: user@tenant#cluster.
     */
    public String fullUsername() {
        StringBuilder sb = new StringBuilder(username);
        if (tenantName != null) {
            sb.append('@').append(tenantName);
        }
        if (clusterName != null) {
            sb.append('#').append(clusterName);
        }
        return sb.toString();
    }

    public String jdbcUrl() {
        return "jdbc:oceanbase://" + address + ":" + port + "/" + (database == null ? "" : database)
                + "?useSSL=false&connectTimeout=5000&socketTimeout=600000";
    }
}
