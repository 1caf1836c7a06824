/*
 * Declares the main host service. Hosts can be looked up by id, id collection, parameters, status,
 * service type and name, IP, VPC and SSH port. Hosts can be batch-created, imported, updated,
 * deleted, started, stopped and tagged. Commands, users, directories and ports can be
 * batch-checked across hosts. batchCreateHost and batchDeleteHost return TaskInstance lists, while
 * innerBatchCreateHost returns the created Host list directly.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.model.BatchCheckHostDirectoryResponse;
import com.veldevel.ocp.compute.host.model.BatchCheckHostUserExistsResponse;
import com.veldevel.ocp.compute.host.model.CheckHostPortOccupiedResult;
import com.veldevel.ocp.compute.host.param.BatchCheckHostDirectoryRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckHostUserExistsRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckPortOccupiedRequest;
import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.compute.host.param.BatchDeleteHostRequest;
import com.veldevel.ocp.compute.host.param.FindHostParams;
import com.veldevel.ocp.compute.host.param.ImportHostRequest;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.compute.host.param.UpdateHostRequest;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public interface HostService {

    /**
     * findHost returns the Host itself, while hostExists answers only whether the host exists, as
     * a boolean.
     */
    Host findHost(long hostId);

    boolean hostExists(long hostId);

    List<Host> findHosts(Collection<Long> hostIds);
    
    List<Host> findHosts(FindHostParams params);

    /**
     * The paged variants take a Spring Pageable and return a Page; findAll with no arguments
     * returns every host as HostOverview rather than Host.
     */
    Page<Host> findAll(QueryHostParams params, Pageable pageable);

    List<HostOverview> findOverviewHosts();

    List<HostOverview> findAll();

    List<HostOverview> findAllByHostIds(Collection<Long> hostIds);

    List<Host> findAvailableHosts(List<HostServiceType> hostServiceTypeList);

    /**
     * Returns full Host values, whereas findOverviewByServiceTypeAndServiceName below returns
     * HostOverview values for the same service type and name.
     */
    List<Host> findByServiceTypeAndServiceNameNoAuth(HostServiceType serviceType, String name);

    List<HostOverview> findOverviewByServiceTypeAndServiceName(HostServiceType serviceType, String name);

    Page<Host> findByStatus(List<HostStatus> hostStatusList, Pageable pageable);

    Host findByInnerIpAddressAndSshPort(String ip, int port);

    /**
     * Deprecated lookup by inner IP alone; the VPC-qualified forms below also narrow by VPC id
     * and, in one form, by SSH port.
     */
    @Deprecated
    Host findByInnerIpAddress(String ip);

    Host findByVpcIdAndInnerIpAddress(Long vpcId, String ip);

    /**
     * Returns a list, so more than one host may match a VPC id and inner IP here, unlike the
     * single-result form above.
     */
    List<Host> findListByVpcIdAndInnerIpAddress(Long vpcId, String ip);

    Host findByVpcIdAndInnerIpAddressAndSshPort(Long vpcId, String ip, Integer sshPort);

    /**
     * Takes the VPC as a String rather than a Long id, and returns Optional instead of a Host.
     */
    Optional<Host> findByVpcAndIpAddressAndSshPort(String vpc, String innerIpAddress, Integer sshPort);

    List<Host> findByInnerIpAddressIn(List<String> hostIps);

    /**
     * The project's IllegalArgumentException is fully qualified because the simple name would
     * otherwise resolve to java.lang.IllegalArgumentException.
     */
    List<TaskInstance> batchCreateHost(BatchCreateHostRequest request)
            throws com.veldevel.ocp.core.exception.IllegalArgumentException, NotFoundException;

    /**
     * The batchCheck methods return a Map from Long keys to Boolean results, while the validate
     * methods return void and so can report a failure only through an exception.
     */
    Map<Long, Boolean> batchCheckCommandOnHosts(List<Long> hostIds, String command);
    
    Map<Long, Boolean> batchCheckUserOnHosts(List<Long> hostIds, String user);
    
    void validateCommandExistsOnHosts(List<Long> hostIds, String command);
    
    void validateUserExistsOnHosts(List<Long> hostIds, String user);

    BatchCheckHostDirectoryResponse batchCheckHostDirectoryPermissions(BatchCheckHostDirectoryRequest directoryRequest);

    BatchCheckHostUserExistsResponse batchCheckHostUserExists(BatchCheckHostUserExistsRequest userExistsRequest);
    
    List<CheckHostPortOccupiedResult> batchCheckPortOccupied(BatchCheckPortOccupiedRequest portOccupiedRequest);

    List<Host> innerBatchCreateHost(BatchCreateHostRequest request);

    Host updateHost(long hostId, UpdateHostRequest request);

    Host importHost(ImportHostRequest request) throws com.veldevel.ocp.core.exception.IllegalArgumentException,
            NotFoundException;

    /**
     * The single-host delete takes two separate boolean switches, force and operatableBySystem;
     * batchDeleteHost instead takes a request object and returns tasks.
     */
    void deleteHost(long hostId, boolean force, boolean operatableBySystem);

    List<TaskInstance> batchDeleteHost(BatchDeleteHostRequest request);

    Host startHost(long hostId);

    Host stopHost(long hostId);

    RemoteHostInfo findRemoteHostInfo(long hostId);

    /**
     * rollbackFor = Exception.class rolls this deletion back on checked exceptions as well as
     * unchecked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    void deleteHostMasterDataAndCredentialAccesses(long hostId);

    Host tagResource(Long hostId, List<ResourceTagRequest> requests);
}
