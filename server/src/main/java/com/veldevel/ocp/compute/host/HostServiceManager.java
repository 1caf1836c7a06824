/*
 * Declares how services are attached to and detached from hosts. Hosts can be reserved one or many
 * at a time for a service type and name, then released. The recorded service version or name can
 * be updated, and a host can be queried for the service types it carries. Every transactional
 * method except updateServiceName uses rollbackFor = Throwable.class, so Errors roll back as well
 * as checked and unchecked exceptions; updateServiceName uses Exception.class.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.distributed.lock.LockException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.host.Host;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

public interface HostServiceManager {

    /**
     * There are two reserveHost forms: one records a Long version, the other a serviceName with a
     * Long id. Both declare the project's IllegalArgumentException.
     */
    @Transactional(rollbackFor = Throwable.class)
    Host reserveHost(long hostId, HostServiceType serviceType, String name, Long version)
            throws com.veldevel.ocp.core.exception.IllegalArgumentException;

    @Transactional(rollbackFor = Throwable.class)
    Host reserveHost(long hostId, HostServiceType hostServiceType, String name, String serviceName, Long id)
            throws com.veldevel.ocp.core.exception.IllegalArgumentException;

    @Transactional(rollbackFor = Throwable.class)
    List<Host> reserveHosts(List<Long> hostIds, HostServiceType hostServiceType, String name, String serviceName, Long id)
            throws com.veldevel.ocp.core.exception.IllegalArgumentException;

    @Transactional(rollbackFor = Throwable.class)
    Host unReserveHost(long hostId, HostServiceType serviceType);

    @Transactional(rollbackFor = Throwable.class)
    Host unReserveHost(long hostId, HostServiceType serviceType, String name);

    @Transactional(rollbackFor = Throwable.class)
    void updateServiceVersion(long hostId, HostServiceType serviceType, String name, Long version);

    @Transactional(rollbackFor = Throwable.class)
    void updateServiceVersion(long hostId, HostServiceType serviceType, String name, String serviceName, Long serviceNameId);

    /**
     * listServiceType, isServiceOnHost and isAnyServiceOnHost carry no transactional annotation,
     * unlike the reserve and remove methods around them.
     */
    List<HostServiceType> listServiceType(long hostId);

    boolean isServiceOnHost(HostServiceType serviceType, long hostId);

    boolean isAnyServiceOnHost(long hostId);

    Optional<String> getHostServiceNameFromHostId(Long hostId);

    /**
     * reserveHostInternal returns the HostEntity rather than the Host model, and also declares
     * LockException.
     */
    @Transactional(rollbackFor = Throwable.class)
    HostEntity reserveHostInternal(Long hostId, HostServiceType serviceType, String name, String serviceName, Long id)
            throws com.veldevel.ocp.core.exception.IllegalArgumentException, LockException;

    /**
     * The remove methods take and return HostEntity values; the batch form takes a list of host
     * ids instead.
     */
    @Transactional(rollbackFor = Throwable.class)
    HostEntity removeAllServicesFromHost(HostEntity host);

    @Transactional(rollbackFor = Throwable.class)
    HostEntity removeServiceFromHost(HostEntity host, HostServiceType serviceType, String name);

    @Transactional(rollbackFor = Throwable.class)
    List<HostEntity> removeServiceFromHosts(List<Long> hostIds, HostServiceType serviceType, String name);

    @Transactional(rollbackFor = Exception.class)
    void updateServiceName(HostServiceType serviceType, String name, String serviceName);

    HostEntity nullSafeGet(long hostId) throws NotFoundException;
}
