/*
 * Reads and writes proxy configuration over JDBC, building the URL from ConnectProperties and a
 * DriverManagerDataSource for the driver class named here. Global parameters are set with ALTER
 * proxyconfig, while parameters at other config levels are written to or deleted from the
 * proxy_config table. Listing merges proxy_config rows with SHOW proxyconfig output when
 * supportLayeredParameter accepts the proxy version. That check goes through tryGetProxyVersion in
 * the base class, which calls queryBinInfo here and caches the version after the first successful
 * read. Every statement runs through the base class helpers, which log masked SQL and arguments.
 */
package com.veldevel.ocp.odpsdk;

import com.google.common.base.MoreObjects;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.LogContentUtils;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpBinInfo;
import com.veldevel.ocp.odpsdk.model.OdpObCluster;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.odpsdk.model.QueryLayeredParameterInput;
import com.veldevel.ocp.odpsdk.model.SecurityConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.util.Assert;

@Slf4j
public class OdpJdbcOperator extends OdpOperator {

    /**
     * Only the parameter name is formatted into the SQL text, because it is an identifier; the
     * value is bound as the single placeholder.
     */
    private static final String SET_PARAMETER = "ALTER proxyconfig SET %s = ?";
    /**
     * matches() requires the whole name to be word characters, so "a b" or "a;b" is rejected
     * before it is pasted into SET_PARAMETER.
     */
    private static final Pattern PARAMETER_NAME_PATTERN = Pattern.compile("\\w+");
    private static final String SHOW_PROXY_CONFIG = "SHOW proxyconfig";
    private static final String SHOW_PROXY_CONFIG_LIKE = "SHOW proxyconfig LIKE ?";
    private static final String SHOW_BINARY_INFO = "show proxyinfo binary;";
    private static final String SHOW_PROXY_CLUSTER = "show proxycluster";

    /**
     * Spring's BeanPropertyRowMapper maps underscore columns such as need_reboot and config_level
     * onto camelCase OdpParameter properties.
     */
    private static final String SELECT_PROXY_CONFIG = "select vid, vip, vport, tenant_name, cluster_name, name, value, info, range, need_reboot, visible_level, config_level from proxy_config";
    private static final String REPLACE_INTO_PROXY_CONFIG = "replace into proxy_config(vid, vip, vport, cluster_name, tenant_name, name, value, config_level) values (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String DELETE_PROXY_CONFIG = "delete from proxy_config where name = ? and config_level = ?";

    /**
     * The %s receives the already quoted JSON built in setSecurityConfig, so the value is part of
     * the SQL text rather than a bound argument.
     */
    private static final String SET_SECURITY_CONFIG = "update proxyconfig.security_config set CONFIG_VAL= %s where APP_NAME = 'obproxy' and VERSION = '1'";

    private static final String DRIVER_CLASS = "com.veldevel.jdbc.Driver";

    /**
     * Used for log text and carried into OdpConnectFailedException; it is assigned only after the
     * super constructor has already built the data source.
     */
    private final ConnectProperties connectProperties;

    /**
     * The base constructor calls getDataSource before this.connectProperties is assigned, so
     * getDataSource must work from its arguments alone.
     */
    public OdpJdbcOperator(ConnectProperties connectProperties) {
        super(getJdbcUrl(connectProperties), connectProperties.getFullUsername(), connectProperties.getPassword());
        this.connectProperties = connectProperties;
    }

    public OdpJdbcOperator(ConnectProperties connectProperties, Properties properties) {
        super(getJdbcUrl(connectProperties), connectProperties.getFullUsername(), connectProperties.getPassword(),
                properties);
        this.connectProperties = connectProperties;
    }

    private static String getJdbcUrl(ConnectProperties connectProperties) {
        return getJdbcUrl(connectProperties.getAddress(), connectProperties.getPort(), "");
    }

    private static String getJdbcUrl(String host, int port, String database) {
        String address = IPUtils.isIPV6(host) ? "[" + host + "]" : host;
        return String.format(
                "jdbc:oceanbase://%s:%s/%s?" + "connectProxy=true&encloseParamInParentheses=false&compatibleMysqlVersion=8",
                address, port, database);
    }

    @Override
    DataSource getDataSource(String url, String user, String password, Properties properties) {
        // Spring's DriverManagerDataSource opens a new physical connection on each request and
        // does not pool connections.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url, user, password);
        dataSource.setDriverClassName(DRIVER_CLASS);
        // Properties are null when the three-argument base constructor is used, and the driver
        // defaults are then left untouched.
        if (properties != null) {
            dataSource.setConnectionProperties(properties);
        }
        return dataSource;
    }

    /**
     * Convenience form that always targets LEVEL_GLOBAL and therefore always goes through the
     * ALTER path.
     */
    @Override
    public void setParameter(String name, String value) {
        OdpParameter odpParameter = new OdpParameter();
        odpParameter.setName(name);
        odpParameter.setValue(value);
        odpParameter.setConfigLevel(ConfigLevel.LEVEL_GLOBAL);
        setParameter(odpParameter);
    }

    @Override
    public void setParameter(OdpParameter odpParameter) {
        Assert.hasText(odpParameter.getName(), "parameter name cannot be empty");
        Assert.notNull(odpParameter.getConfigLevel(), "replace into from proxy_config, config level cannot be empty.");

        // LEVEL_GLOBAL changes the running proxy config through ALTER; any other level writes a
        // proxy_config row that stores the level as the enum name.
        if (odpParameter.getConfigLevel().equals(ConfigLevel.LEVEL_GLOBAL)) {
            Assert.isTrue(PARAMETER_NAME_PATTERN.matcher(odpParameter.getName()).matches(),
                    "invalid parameter name: " + odpParameter.getName());
            String sql = String.format(SET_PARAMETER, odpParameter.getName());
            log.info("Set ODP parameter: {} via connection {}", LogContentUtils.mask(sql), getConnectionProperties());
            update(sql, odpParameter.getValue());
        } else {
            log.info("replace into proxy config  params {}, via connection {}", odpParameter,
                    getConnectionProperties());
            // The eight arguments follow the column order of REPLACE_INTO_PROXY_CONFIG, and null
            // scope fields are bound as they are.
            update(REPLACE_INTO_PROXY_CONFIG, odpParameter.getVid(), odpParameter.getVip(), odpParameter.getVport(),
                    odpParameter.getClusterName(), odpParameter.getTenantName(), odpParameter.getName(),
                    odpParameter.getValue(), odpParameter.getConfigLevel().name());
        }
    }

    @Override
    public void deleteParameter(OdpParameter odpParameter) {
        Assert.hasText(odpParameter.getName(), "parameter name cannot be empty");
        Assert.notNull(odpParameter.getConfigLevel(), "delete from proxy_config, config level cannot be empty");
        List<Object> paramList = new ArrayList<>();
        paramList.add(odpParameter.getName());
        paramList.add(odpParameter.getConfigLevel().name());
        String sql = DELETE_PROXY_CONFIG;
        if (odpParameter.getVid() != null && odpParameter.getVid() != -1) {
            sql += " and vid=?";
            paramList.add(odpParameter.getVid());
        }
        if (StringUtils.isNotBlank(odpParameter.getVip())) {
            sql += " and vip=?";
            paramList.add(odpParameter.getVip());
        }
        if (odpParameter.getVport() != null && odpParameter.getVport() != 0) {
            sql += " and vport=?";
            paramList.add(odpParameter.getVport());
        }

        if (StringUtils.isNotBlank(odpParameter.getClusterName())) {
            sql += " and cluster_name=?";
            paramList.add(odpParameter.getClusterName());
        }

        if (StringUtils.isNotBlank(odpParameter.getTenantName())) {
            sql += " and tenant_name=?";
            paramList.add(odpParameter.getTenantName());
        }
        log.info("delete from proxy config : {}, params {}", LogContentUtils.mask(sql), paramList);
        update(sql, paramList.toArray());
    }

    @Override
    public List<OdpParameter> listParameters() {
        // The version check may itself run the binary info query the first time. SHOW proxyconfig
        // runs in either case, because it is both the fallback result and the source of info and
        // needReboot.
        boolean useSelectCmd = supportLayeredParameter();
        List<OdpParameter> odpParameterListByShow =
                queryForList(SHOW_PROXY_CONFIG, new BeanPropertyRowMapper<>(OdpParameter.class));
        if (useSelectCmd) {
            try {
                // The merge function keeps the first entry when a name repeats, which stops toMap
                // from throwing on duplicate keys.
                Map<String, OdpParameter> nameParamMap = odpParameterListByShow.stream()
                        .collect(Collectors.toMap(OdpParameter::getName, Function.identity(), (param1, param2) -> param1));
                List<OdpParameter> odpParameterList =
                        queryForList(SELECT_PROXY_CONFIG, new BeanPropertyRowMapper<>(OdpParameter.class));
                // Each proxy_config row takes info and needReboot from the SHOW row with the same
                // name; a row with no SHOW match keeps the values it was selected with.
                odpParameterList.forEach(param -> {
                    String name = param.getName();
                    OdpParameter paramFromShow = nameParamMap.get(name);
                    if (paramFromShow == null) {
                        return;
                    }
                    param.setInfo(paramFromShow.getInfo());
                    param.setNeedReboot(paramFromShow.getNeedReboot());
                });
                return odpParameterList;
            } catch (Exception ex) {
                log.warn("Exception occurs when select parameters, will return parameter list by show command.", ex);
                return odpParameterListByShow;
            }
        }
        return odpParameterListByShow;
    }

    @Override
    public List<OdpParameter> listParametersLike(String key) {
        // The key is wrapped in % so the proxy returns every parameter whose name contains it.
        return queryForList(SHOW_PROXY_CONFIG_LIKE, new BeanPropertyRowMapper<>(OdpParameter.class), "%" + key + "%");
    }

    @Override
    public List<OdpParameter> listParametersByKey(String key) {
        // The LIKE query returns names that contain the key, so this step keeps only exact
        // matches; key "a" keeps "a" and drops "ab".
        List<OdpParameter> odpParameters = listParametersLike(key);
        // filter by key
        return odpParameters.stream()
                .filter(param -> key.equals(param.getName()))
                .collect(Collectors.toList());
    }

    @Override
    public List<OdpParameter> getLayeredParameter(QueryLayeredParameterInput input) {
        // The version check comes first, so an unsupported or unreadable proxy version fails
        // before the input is inspected.
        Validate.isTrue(supportLayeredParameter(), "Current obproxy version don't support layered parameter.");
        Validate.notNull(input.getConfigLevel(), "config level can't be empty.");
        Validate.notEmpty(input.getName(), "name can't be empty.");

        String sql = SELECT_PROXY_CONFIG + " where name=?";
        ConfigLevel configLevel = input.getConfigLevel();
        // Each level adds the scope columns it requires. LEVEL_CLUSTER with name "x" and cluster
        // "c1" queries "... where name=? and cluster_name=? and config_level=?" with [x, c1,
        // LEVEL_CLUSTER].
        if (ConfigLevel.LEVEL_CLUSTER.equals(configLevel)) {
            Validate.notEmpty(input.getClusterName(), "cluster name can't be empty when query level_cluster config.");
            log.info("Query LEVEL_CLUSTER parameter, name={}, clusterName={}.", input.getName(), input.getClusterName());
            sql += " and cluster_name=? and config_level=?";
            return queryForList(sql, new BeanPropertyRowMapper<>(OdpParameter.class), input.getName(),
                    input.getClusterName(), input.getConfigLevel().toString()
            );
        } else if (ConfigLevel.LEVEL_TENANT.equals(configLevel)) {
            Validate.notEmpty(input.getClusterName(), "cluster name can't be empty when query level_tenant config.");
            Validate.notEmpty(input.getTenantName(), "tenant name can't be empty when query level_tenant config.");
            log.info("Query LEVEL_TENANT parameter, name={}, clusterName={}, tenantName={}",
                    input.getName(), input.getClusterName(), input.getTenantName());
            sql += " and cluster_name=? and tenant_name=? and config_level=?";
            return queryForList(sql, new BeanPropertyRowMapper<>(OdpParameter.class), input.getName(),
                    input.getClusterName(), input.getTenantName(), input.getConfigLevel().toString()
            );
        } else if (ConfigLevel.LEVEL_VIP.equals(configLevel)) {
            Validate.notEmpty(input.getVip(), "vip can't be empty when query level_vip config.");
            log.info("Query LEVEL_VIP parameter, name={}, vip={}", input.getName(), input.getVip());
            sql += " and vip=? and config_level=?";
            return queryForList(sql, new BeanPropertyRowMapper<>(OdpParameter.class), input.getName(), input.getVip(),
                    input.getConfigLevel().toString());
        } else {
            log.info("Query LEVEL_GLOBAL parameter, name={}", input.getName());
            sql += " and config_level=?";
            return queryForList(sql, new BeanPropertyRowMapper<>(OdpParameter.class), input.getName(),
                    input.getConfigLevel().toString());
        }
    }

    @Override
    public void checkConnection() {
        try {
            // SHOW proxyconfig serves only as a probe and its rows are discarded; any failure,
            // including a connection failure, becomes OdpConnectFailedException.
            queryForList(SHOW_PROXY_CONFIG, new BeanPropertyRowMapper<>(OdpParameter.class));
        } catch (Exception e) {
            log.warn("Failed to check odp connection {}, error is {}", getConnectionProperties(), e.getMessage());
            // connectProperties is masked before it goes into the exception message, while the
            // warning above logs only driver, address and port.
            String message =
                    String.format("[odpsdk] check odp connection failed, connectProperties=%s, cause:%s",
                            LogContentUtils.mask(String.valueOf(connectProperties)), e.getMessage());
            throw new OdpConnectFailedException(connectProperties, message, e);
        }
    }

    @Override
    public OdpBinInfo queryBinInfo() {
        // Spring's queryForObject requires exactly one row and throws otherwise;
        // tryGetProxyVersion catches that and reports no version.
        return queryForObject(SHOW_BINARY_INFO, new BeanPropertyRowMapper<>(OdpBinInfo.class));
    }

    @Override
    public List<OdpObCluster> queryObClusters() {
        return queryForList(SHOW_PROXY_CLUSTER, buildOdpObClusterMapper());
    }

    private BeanPropertyRowMapper<OdpObCluster> buildOdpObClusterMapper() {
        // Columns are read by position 1 to 6 instead of by name, so this mapping depends on the
        // column order of show proxycluster.
        return new BeanPropertyRowMapper<OdpObCluster>() {
            @Override
            public OdpObCluster mapRow(ResultSet rs, int rowNumber) throws SQLException {
                OdpObCluster odpObCluster = new OdpObCluster();
                odpObCluster.setClusterName(rs.getString(1));
                odpObCluster.setObClusterId(rs.getString(2));
                odpObCluster.setRsUrl(rs.getString(3));
                odpObCluster.setRsAddress(rs.getString(4));
                odpObCluster.setRole(rs.getString(5));
                odpObCluster.setReplicaType(rs.getString(6));
                return odpObCluster;
            }
        };
    }

    @Override
    public void setSecurityConfig(SecurityConfig config) {
        // The config is serialized to JSON and quoted by SqlUtils.quotesWith, then embedded
        // directly into the UPDATE text.
        String sql = String.format(SET_SECURITY_CONFIG, SqlUtils.quotesWith(JsonUtils.toJsonString(config)));
        update(sql);
    }

    /**
     * Builds a log-friendly description that leaves out the username and password.
     */
    private String getConnectionProperties() {
        return MoreObjects.toStringHelper("Connection").add("driverClassName", DRIVER_CLASS)
                .add("address", connectProperties.getAddress())
                .add("port", connectProperties.getPort()).toString();
    }

    /**
     * When the version cannot be read this returns false, so listParameters uses SHOW only and
     * getLayeredParameter rejects the call.
     */
    private boolean supportLayeredParameter() {
        Optional<Version> version = tryGetProxyVersion();
        if (version.isPresent()) {
            Version curVersion = version.get();
            Version version329 = new Version("3.2.9");
            Version version330 = new Version("3.3.0");
            Version version4100 = new Version("4.1.0.0");
            // 3.2.9 <= curVersion < 3.3.0 || >= 4.1.0.0
            return (version329.compareTo(curVersion) <= 0 && version330.compareTo(curVersion) > 0) ||
                    version4100.compareTo(curVersion) <= 0;
        } else {
            log.info("Can not get obproxy version.");
            return false;
        }
    }
}
