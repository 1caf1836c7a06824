/*
 * Declares the binlog service operations callers use: listing nodes and instances, creating and
 * removing tenant binlogs, starting and stopping instances, reading and setting instance variables
 * and dumps, and switching the master instance. JdbcBinlogOperator implements each of them as one
 * SQL statement run through BinlogTemplate.
 */
package com.veldevel.ocp.binlogsdk.operator;

import com.veldevel.ocp.binlogsdk.model.BinlogDump;
import com.veldevel.ocp.binlogsdk.model.BinlogInstance;
import com.veldevel.ocp.binlogsdk.model.BinlogNode;
import com.veldevel.ocp.binlogsdk.model.BinlogVariable;
import com.veldevel.ocp.binlogsdk.model.ObTenantBinlogStatus;
import com.veldevel.ocp.binlogsdk.param.AddTenantBinlogInstanceInput;
import com.veldevel.ocp.binlogsdk.param.CreateTenantBinlogInput;

import java.util.List;
import java.util.Optional;

public interface BinlogOperator {

    List<BinlogNode> listNodes();

    void createTenantBinlog(CreateTenantBinlogInput param);

    void dropTenantBinlog(String obClusterName, String obTenantName);

    void dropBinlogInstance(String instanceName);

    void startBinlogInstance(String instanceName);

    void stopBinlogInstance(String instanceName);

    void addTenantBinlogInstance(AddTenantBinlogInstanceInput param);

    /**
     * Empty when the status query returns no row, as JdbcBinlogOperator implements it.
     */
    Optional<ObTenantBinlogStatus> describeBinlogInstance(String obClusterName, String obTenantName);

    List<BinlogInstance> listAllInstances();

    List<BinlogInstance> listAllHistoryInstances();

    List<BinlogInstance> listInstancesByName(String instanceName);

    List<BinlogInstance> listInstancesForTenant(String obClusterName, String obTenantName);

    List<BinlogVariable> listInstanceVariables(String instanceName);

    /**
     * Empty when no variable matches; otherwise the first matching row.
     */
    Optional<BinlogVariable> getInstanceVariable(String variableName, String instanceName);

    void setInstanceVariable(String instanceName, String variableName, Object variableValue);

    List<BinlogDump> listDumps(String instanceName);

    /**
     * force selects the form of the switch statement that ends in FULL.
     */
    void switchMasterInstance(String newMasterInstanceName, String obClusterName, String obTenantName, boolean force);
}
