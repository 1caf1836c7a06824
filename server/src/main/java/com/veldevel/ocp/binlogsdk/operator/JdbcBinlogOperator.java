/*
 * Implements BinlogOperator by turning each operation into one statement of the binlog service's
 * SQL dialect and running it through a BinlogTemplate built in the constructor from the subclass's
 * DataSource. Most values are spliced into backtick-quoted slots after escapeIdentifier doubles
 * any backtick. Some go in as bound ? parameters: the start SCN, counts, the instance name in
 * variable lookups and variable values. Instance and dump rows map through BeanPropertyRowMapper,
 * while nodes, tenant status and variables use the private row mappers, two of which parse a JSON
 * column. Failures surface as BinlogTemplate raises them, except that an empty tenant status
 * becomes Optional.empty.
 */
package com.veldevel.ocp.binlogsdk.operator;

import com.veldevel.ocp.binlogsdk.model.BinlogDump;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.model.BinlogNode;
import com.veldevel.ocp.binlogsdk.model.BinlogNodeMetric;
import com.veldevel.ocp.binlogsdk.model.BinlogVariable;
import com.veldevel.ocp.binlogsdk.model.ObTenantBinlogStatus;
import com.veldevel.ocp.binlogsdk.param.AddTenantBinlogInstanceInput;
import com.veldevel.ocp.binlogsdk.param.CreateTenantBinlogInput;
import com.veldevel.ocp.common.json.JsonUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

@Slf4j
public abstract class JdbcBinlogOperator implements BinlogOperator {

    private static final String SHOW_NODES = "SHOW NODES";
    /**
     * After the four quoted names, the %s before WITH takes the optional FROM clause, and the
     * three after URL ? take the replica count and the two expiry clauses. Unused slots become
     * empty strings.
     */
    private static final String CREATE_BINLOG_BASE = "CREATE BINLOG FOR TENANT `%s`.`%s` TO USER `%s` PASSWORD `%s` "
        + "%s WITH CLUSTER URL ? %s %s %s";
    private static final String DROP_TENANT_BINLOG = "DROP BINLOG FOR TENANT `%s`.`%s`";
    private static final String DROP_BINLOG_INSTANCE_FORCE = "DROP BINLOG INSTANCE `%s` FORCE";
    private static final String SHOW_BINLOG_STATUS = "SHOW BINLOG STATUS FOR TENANT `%s`.`%s`";
    /**
     * Every value here, including the password and IP, is spliced into the text, so this statement
     * runs without bound arguments.
     */
    private static final String ADD_BINLOG_INSTANCE = "CREATE BINLOG INSTANCE `%s` FOR `%s`.`%s` CLUSTER_URL = `%s`,"
        + "CLUSTER_USER = `%s`,CLUSTER_PASSWORD = `%s`,IP = `%s` ";
    private static final String START_BINLOG_INSTANCE = "START BINLOG INSTANCE `%s`";
    private static final String STOP_BINLOG_INSTANCE = "STOP BINLOG INSTANCE `%s`";
    private static final String SHOW_BINLOG_INSTANCES = "SHOW BINLOG INSTANCES";
    private static final String SHOW_HISTORY_BINLOG_INSTANCES = "SHOW HISTORY BINLOG INSTANCES";
    private static final String SHOW_BINLOG_INSTANCES_BY_NAME = "SHOW BINLOG INSTANCE `%s`";
    private static final String SHOW_BINLOG_INSTANCES_FOR_TENANT = "SHOW BINLOG INSTANCES FOR `%s`.`%s`";
    /**
     * The instance name is a bound parameter here, unlike the backtick-quoted names in most other
     * statements.
     */
    private static final String SHOW_VARIABLES_FOR_INSTANCE = "SHOW VARIABLES FOR INSTANCE ?";
    /**
     * The LIKE pattern is spliced in quoted form, while the instance still goes in as a bound
     * parameter.
     */
    private static final String SHOW_VARIABLE_LIKE_FOR_INSTANCE = "SHOW VARIABLES LIKE `%s` FOR INSTANCE ?";
    private static final String SET_VARIABLE_FOR_INSTANCE = "ALTER BINLOG INSTANCE `%s` SET `%s` = ?";
    private static final String SHOW_BINLOG_DUMPLIST_FOR_INSTANCE = "SHOW BINLOG DUMPLIST FOR INSTANCE `%s`";
    private static final String SWITCH_MASTER_BINLOG_INSTANCE =
        "SWITCH MASTER INSTANCE TO `%s` FOR TENANT `%s`.`%s`";
    /**
     * Same as SWITCH_MASTER_BINLOG_INSTANCE with a trailing FULL keyword; chosen when force is
     * true.
     */
    private static final String SWITCH_MASTER_BINLOG_INSTANCE_FORCE =
        "SWITCH MASTER INSTANCE TO `%s` FOR TENANT `%s`.`%s` FULL";

    @Getter
    private final ConnectProperties connectProperties;
    /**
     * Built once in the constructor and shared by every operation. It holds the JdbcTemplate and
     * raises BinlogExecuteException for SQL failures.
     */
    private final BinlogTemplate template;

    protected JdbcBinlogOperator(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;

        // getDataSource is called from this constructor, before a subclass's own fields are
        // initialised. An implementation can therefore rely only on its argument and on static
        // state.
        DataSource dataSource = getDataSource(connectProperties);
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        this.template = new BinlogTemplate(connectProperties, jdbcTemplate);
        log.info("binlog operator created, connectProperties={}", connectProperties);
    }

    protected abstract DataSource getDataSource(ConnectProperties connectProperties);

    @Override
    public List<BinlogNode> listNodes() {
        return template.query(SHOW_NODES, (rs, rowNum) -> binlogNodeMapRow(rs));
    }

    @Override
    public void createTenantBinlog(CreateTenantBinlogInput input) {
        String fromClause = "";
        String replicateNumClause = "";
        String fileReserveSecondsClause = "";
        String fileDiskSizeLimitClause = "";

        // Values must be added in the order their ? placeholders appear. FROM ? comes before WITH
        // CLUSTER URL ?, so the start SCN goes before the cluster URL, followed by the count, the
        // expiry seconds and the expiry size. For example, startScn 100 and instanceCount 2 with
        // the rest null give "FROM ? WITH CLUSTER URL ? ,REPLICATE NUM ?" with arguments [100,
        // url, 2].
        List<Object> paramList = new ArrayList<>();
        if (input.getStartScn() != null) {
            fromClause = "FROM ?";
            paramList.add(input.getStartScn());
        }
        // The cluster URL is always bound, even if null, because the WITH CLUSTER URL ?
        // placeholder is always present.
        paramList.add(input.getClusterUrl());

        if (input.getInstanceCount() != null) {
            // Counts outside 1..5 fail with IllegalArgumentException from Validate before any SQL
            // is sent.
            Validate.isTrue(input.getInstanceCount() >= 1 && input.getInstanceCount() <= 5,
                "instance replicate num is invalid");
            replicateNumClause = ",REPLICATE NUM" + " ?";
            paramList.add(input.getInstanceCount());
        }

        if (input.getBinlogFileReserveSeconds() != null) {
            fileReserveSecondsClause = ",binlog_expire_logs_seconds" + " = ?";
            paramList.add(input.getBinlogFileReserveSeconds());
        }

        if (input.getBinlogFileDiskSizeLimit() != null) {
            fileDiskSizeLimitClause = ",binlog_expire_logs_size" + " = ?";
            paramList.add(input.getBinlogFileDiskSizeLimit());
        }

        // Each name and the password are escaped, so a backtick inside one, such as a`b, becomes
        // a``b within its quoted slot.
        String sql = String.format(CREATE_BINLOG_BASE, escapeIdentifier(input.getObClusterName()),
            escapeIdentifier(input.getObTenantName()), escapeIdentifier(input.getUsername()),
            escapeIdentifier(input.getPassword()), fromClause,
            replicateNumClause, fileReserveSecondsClause, fileDiskSizeLimitClause);
        template.update(sql, paramList.toArray());
    }

    @Override
    public void addTenantBinlogInstance(AddTenantBinlogInstanceInput input) {
        String sql = String.format(ADD_BINLOG_INSTANCE, escapeIdentifier(input.getBinlogInstanceName()),
            escapeIdentifier(input.getObClusterName()), escapeIdentifier(input.getObTenantName()),
            escapeIdentifier(input.getClusterUrl()), escapeIdentifier(input.getUsername()),
            escapeIdentifier(input.getPassword()), escapeIdentifier(input.getIp()));
        // Uses the single-argument update, so the args in a BinlogExecuteException raised by a
        // failure are null.
        template.update(sql);
    }

    @Override
    public void dropTenantBinlog(String obClusterName, String obTenantName) {
        String sql = String.format(DROP_TENANT_BINLOG, escapeIdentifier(obClusterName),
            escapeIdentifier(obTenantName));
        template.update(sql);
    }

    @Override
    public void dropBinlogInstance(String instanceName) {
        // Always uses the FORCE form; this class has no non-forced drop.
        String sql = String.format(DROP_BINLOG_INSTANCE_FORCE, escapeIdentifier(instanceName));
        template.update(sql);
    }

    @Override
    public void startBinlogInstance(String instanceName) {
        String sql = String.format(START_BINLOG_INSTANCE, escapeIdentifier(instanceName));
        template.update(sql);
    }

    @Override
    public void stopBinlogInstance(String instanceName) {
        String sql = String.format(STOP_BINLOG_INSTANCE, escapeIdentifier(instanceName));
        template.update(sql);
    }

    @Override
    public Optional<ObTenantBinlogStatus> describeBinlogInstance(String obClusterName, String obTenantName) {
        String sql = String.format(SHOW_BINLOG_STATUS, escapeIdentifier(obClusterName),
            escapeIdentifier(obTenantName));
        // Zero rows make queryForObject throw EmptyResultDataAccessException. BinlogTemplate
        // rethrows it unchanged and this method turns it into Optional.empty, while more than one
        // row still propagates as an exception.
        try {
            ObTenantBinlogStatus status = template.queryForObject(sql, (rs, rowNum) -> describeTenantBinlogMapRow(rs));
            return Optional.of(status);
        } catch (EmptyResultDataAccessException e) {
            log.warn("no result for show binlog status, cluster: {}, tenant: {}", obClusterName, obTenantName);
            return Optional.empty();
        }
    }

    @Override
    public List<BinlogInstance> listAllInstances() {
        // BeanPropertyRowMapper matches result columns to BinlogInstance properties by name,
        // including underscore column names to camel-case properties. Unmatched columns are
        // ignored.
        return template.query(SHOW_BINLOG_INSTANCES, new BeanPropertyRowMapper<>(BinlogInstance.class));
    }

    @Override
    public List<BinlogInstance> listAllHistoryInstances() {
        return template.query(SHOW_HISTORY_BINLOG_INSTANCES, new BeanPropertyRowMapper<>(BinlogInstance.class));
    }

    @Override
    public List<BinlogInstance> listInstancesByName(String instanceName) {
        String sql = String.format(SHOW_BINLOG_INSTANCES_BY_NAME, escapeIdentifier(instanceName));
        return template.query(sql, new BeanPropertyRowMapper<>(BinlogInstance.class));
    }

    @Override
    public List<BinlogInstance> listInstancesForTenant(String obClusterName, String obTenantName) {
        String sql = String.format(SHOW_BINLOG_INSTANCES_FOR_TENANT, escapeIdentifier(obClusterName),
            escapeIdentifier(obTenantName));
        return template.query(sql, new BeanPropertyRowMapper<>(BinlogInstance.class));
    }

    @Override
    public List<BinlogVariable> listInstanceVariables(String instanceName) {
        return template.query(SHOW_VARIABLES_FOR_INSTANCE, (rs, rowNum) -> binlogVariableMapRow(rs), instanceName);
    }

    @Override
    public Optional<BinlogVariable> getInstanceVariable(String variableName, String instanceName) {
        String sql = String.format(SHOW_VARIABLE_LIKE_FOR_INSTANCE, escapeIdentifier(variableName));
        List<BinlogVariable> variables = template.query(sql, (rs, rowNum)-> binlogVariableMapRow(rs), instanceName);
        // A LIKE pattern may match several variables. Only the first row returned is kept, and no
        // match gives Optional.empty.
        return variables.stream().findFirst();
    }

    @Override
    public void setInstanceVariable(String instanceName, String variableName, Object variableValue) {
        String sql = String.format(SET_VARIABLE_FOR_INSTANCE, escapeIdentifier(instanceName),
            escapeIdentifier(variableName));
        // The value is bound as a parameter, so any Object the driver accepts can be passed, while
        // the instance and variable names are spliced.
        template.update(sql, variableValue);
    }

    @Override
    public void switchMasterInstance(String newMasterInstanceName, String obClusterName, String obTenantName,
        boolean force) {
        String sql;
        if (force) {
            sql = String.format(SWITCH_MASTER_BINLOG_INSTANCE_FORCE, escapeIdentifier(newMasterInstanceName),
                escapeIdentifier(obClusterName), escapeIdentifier(obTenantName));
        } else {
            sql = String.format(SWITCH_MASTER_BINLOG_INSTANCE, escapeIdentifier(newMasterInstanceName),
                escapeIdentifier(obClusterName), escapeIdentifier(obTenantName));
        }
        template.update(sql);
    }

    @Override
    public List<BinlogDump> listDumps(String instanceName) {
        String sql = String.format(SHOW_BINLOG_DUMPLIST_FOR_INSTANCE, escapeIdentifier(instanceName));
        return template.query(sql, new BeanPropertyRowMapper<>(BinlogDump.class));
    }

    /**
     * Doubles each backtick so a value fits inside a backtick-quoted slot; for example, my`inst
     * becomes my``inst. A null passes through, and String.format then prints it as the text null.
     */
    private static String escapeIdentifier(String value) {
        return value == null ? null : value.replace("`", "``");
    }

    private BinlogNode binlogNodeMapRow(ResultSet rs) throws SQLException {
        BinlogNode node = new BinlogNode();
        node.setId(rs.getString("id"));
        node.setIp(rs.getString("ip"));
        node.setPort(rs.getInt("port"));
        node.setState(rs.getString("state"));

        // The metric column holds JSON that JsonUtils parses into BinlogNodeMetric; the other
        // columns are read directly.
        String metricJson = rs.getString("metric");
        BinlogNodeMetric metric = JsonUtils.fromJson(metricJson, BinlogNodeMetric.class);
        node.setMetric(metric);
        return node;
    }

    private ObTenantBinlogStatus describeTenantBinlogMapRow(ResultSet rs) throws SQLException {
        String obClusterName = rs.getString("cluster");
        String obTenantName = rs.getString("tenant");
        String statusJson = rs.getString("status");
        // Cluster and tenant come from their own columns. They are set on the object parsed from
        // the status JSON after parsing, overriding any values the JSON held.
        ObTenantBinlogStatus status = JsonUtils.fromJson(statusJson, ObTenantBinlogStatus.class);
        status.setObClusterName(obClusterName);
        status.setObTenantName(obTenantName);
        return status;
    }

    private BinlogVariable binlogVariableMapRow(ResultSet rs) throws SQLException {
        // Reads the columns Variable_name and Value by label; a missing label makes getString
        // throw SQLException.
        String name = rs.getString("Variable_name");
        String value = rs.getString("Value");
        return new BinlogVariable(name, value);
    }

}
