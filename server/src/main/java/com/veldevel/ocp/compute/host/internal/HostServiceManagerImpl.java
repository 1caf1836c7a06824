/*
 * Records which services use a host as HostServiceEntity rows in the HostServiceRepository. The
 * reserve path loads the host, checks the existing rows of the service type, inserts at most one
 * row, then calls reload, which flushes and refreshes the host so the returned entity reflects the
 * change. The removal paths delete the matching rows and reload in the same way. The entity-level
 * methods return HostEntity, and the public wrappers map that to Host through HostMapper.
 */
package com.veldevel.ocp.compute.host.internal;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.mappers.HostMapper;
import com.veldevel.ocp.core.util.ExceptionUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Host reservations: one compute_host_service row per (host, service type, service name). A host
 * holds at most one service of each type; reserving it again for the same service changes
 * nothing, and for another service of the type fails. Each reservation locks the host row first.
 *
 * <p>Callers of the five-argument forms pass the service's version as {@code serviceName} and its
 * software package id as {@code id}; they are stored as such.
 */
@Slf4j
@Service
public class HostServiceManagerImpl implements HostServiceManager {

    private final HostRepository hostRepository;
    private final HostServiceRepository hostServiceRepository;

    @PersistenceContext
    private EntityManager entityManager;

    public HostServiceManagerImpl(HostRepository hostRepository, HostServiceRepository hostServiceRepository) {
        this.hostRepository = hostRepository;
        this.hostServiceRepository = hostServiceRepository;
    }

    @Override
    public Host reserveHost(long hostId, HostServiceType serviceType, String name, Long version) {
        // The numeric version is stored as its decimal string with no package id; for example,
        // version 3 becomes "3", and null stays null.
        return toHost(reserveHostInternal(hostId, serviceType, name, version == null ? null : String.valueOf(version),
                null));
    }

    @Override
    public Host reserveHost(long hostId, HostServiceType hostServiceType, String name, String serviceName, Long id) {
        return toHost(reserveHostInternal(hostId, hostServiceType, name, serviceName, id));
    }

    @Override
    public List<Host> reserveHosts(List<Long> hostIds, HostServiceType hostServiceType, String name,
            String serviceName, Long id) {
        List<Host> hosts = new ArrayList<>();
        for (Long hostId : hostIds) {
            // Hosts are reserved one at a time in list order; a failure on one host throws, so the
            // remaining hosts are not tried. The result follows the order of hostIds.
            hosts.add(toHost(reserveHostInternal(hostId, hostServiceType, name, serviceName, id)));
        }
        return hosts;
    }

    @Override
    public HostEntity reserveHostInternal(Long hostId, HostServiceType serviceType, String name, String serviceName,
            Long id) {
        // The host is read with a lock before its services, so the check-then-insert below runs
        // for one caller at a time on that host; a missing host throws NotFoundException.
        HostEntity host = hostRepository.findByIdForUpdate(hostId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, HostEntity.class, hostId));
        List<HostServiceEntity> sameType = hostServiceRepository.findByHostIdAndType(hostId, serviceType);
        for (HostServiceEntity existing : sameType) {
            // Every existing row of this type must have the same name as the one requested; a
            // different name rejects the call with a message giving the host's inner IP and the
            // current holder.
            ExceptionUtils.illegalArgs(Objects.equals(existing.getName(), name), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    String.format("host %s is already reserved by %s %s", host.getInnerIpAddress(), serviceType,
                            existing.getName()));
        }
        // A row is inserted only when the type is free; when a row with the same name already
        // exists nothing is written, but the reloaded host is still returned.
        if (sameType.isEmpty()) {
            HostServiceEntity service = new HostServiceEntity();
            service.setHostId(hostId);
            service.setType(serviceType);
            service.setName(name);
            service.setVersion(serviceName);
            service.setSoftwarePackageId(id);
            hostServiceRepository.save(service);
            log.info("host {} reserved for {} {}", hostId, serviceType, name);
        }
        return reload(hostId);
    }

    @Override
    public Host unReserveHost(long hostId, HostServiceType serviceType) {
        // The host must exist; then every row of the type is deleted, whatever its name.
        nullSafeGet(hostId);
        hostServiceRepository.deleteAll(hostServiceRepository.findByHostIdAndType(hostId, serviceType));
        return toHost(reload(hostId));
    }

    @Override
    public Host unReserveHost(long hostId, HostServiceType serviceType, String name) {
        return toHost(removeServiceFromHost(nullSafeGet(hostId), serviceType, name));
    }

    @Override
    public void updateServiceVersion(long hostId, HostServiceType serviceType, String name, Long version) {
        // Converts the version the same way as the four-argument reserveHost; with a null package
        // id, the stored package id is left unchanged.
        updateServiceVersion(hostId, serviceType, name, version == null ? null : String.valueOf(version), null);
    }

    @Override
    public void updateServiceVersion(long hostId, HostServiceType serviceType, String name, String serviceName,
            Long serviceNameId) {
        // Only rows of this type with a matching name change. The version is overwritten, even
        // with null, while the package id changes only when serviceNameId is not null. If no row
        // matches, nothing changes and no error is raised.
        hostServiceRepository.findByHostIdAndType(hostId, serviceType).stream()
                .filter(s -> Objects.equals(s.getName(), name))
                .forEach(s -> {
                    s.setVersion(serviceName);
                    if (serviceNameId != null) {
                        s.setSoftwarePackageId(serviceNameId);
                    }
                    hostServiceRepository.save(s);
                });
    }

    @Override
    public List<HostServiceType> listServiceType(long hostId) {
        // Lists each service type once, in the order first seen.
        return hostServiceRepository.findByHostId(hostId).stream().map(HostServiceEntity::getType).distinct()
                .collect(Collectors.toList());
    }

    @Override
    public boolean isServiceOnHost(HostServiceType serviceType, long hostId) {
        return !hostServiceRepository.findByHostIdAndType(hostId, serviceType).isEmpty();
    }

    @Override
    public boolean isAnyServiceOnHost(long hostId) {
        return !hostServiceRepository.findByHostId(hostId).isEmpty();
    }

    @Override
    public Optional<String> getHostServiceNameFromHostId(Long hostId) {
        // Returns the name of the first service row the repository gives, of any type; it is empty
        // when the host has no services.
        return hostServiceRepository.findByHostId(hostId).stream().map(HostServiceEntity::getName).findFirst();
    }

    @Override
    public HostEntity removeAllServicesFromHost(HostEntity host) {
        // Deletes every service row of the host, of all types, then returns the reloaded host.
        hostServiceRepository.deleteAll(hostServiceRepository.findByHostId(host.getId()));
        return reload(host.getId());
    }

    @Override
    public HostEntity removeServiceFromHost(HostEntity host, HostServiceType serviceType, String name) {
        // Keeps rows of the type whose name equals name, where null matches null through
        // Objects.equals; if none match, the host is still reloaded and the log shows 0 rows.
        List<HostServiceEntity> matched = hostServiceRepository.findByHostIdAndType(host.getId(), serviceType).stream()
                .filter(s -> Objects.equals(s.getName(), name))
                .collect(Collectors.toList());
        hostServiceRepository.deleteAll(matched);
        log.info("host {} released from {} {} ({} rows)", host.getId(), serviceType, name, matched.size());
        return reload(host.getId());
    }

    @Override
    public List<HostEntity> removeServiceFromHosts(List<Long> hostIds, HostServiceType serviceType, String name) {
        List<HostEntity> hosts = new ArrayList<>();
        for (Long hostId : hostIds) {
            hosts.add(removeServiceFromHost(nullSafeGet(hostId), serviceType, name));
        }
        return hosts;
    }

    @Override
    public void updateServiceName(HostServiceType serviceType, String name, String serviceName) {
        // Renames across all hosts: every row of the type with the old name gets serviceName as
        // its new name.
        hostServiceRepository.findByTypeAndName(serviceType, name).forEach(s -> {
            s.setName(serviceName);
            hostServiceRepository.save(s);
        });
    }

    @Override
    public HostEntity nullSafeGet(long hostId) {
        // A plain lookup, without the lock that reserveHostInternal takes.
        return hostRepository.findById(hostId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, HostEntity.class, hostId));
    }

    /**
     * The host with its services as they now stand (pending writes flushed first).
     */
    private HostEntity reload(Long hostId) {
        HostEntity host = nullSafeGet(hostId);
        // The flush writes the saved or deleted service rows, and the refresh reloads the host so
        // its state reflects them; outside a transaction both steps are skipped and the entity is
        // returned as loaded.
        if (entityManager.isJoinedToTransaction()) {
            entityManager.flush();
            entityManager.refresh(host);
        }
        return host;
    }

    private Host toHost(HostEntity entity) {
        return HostMapper.INSTANCE.toHost(entity);
    }
}
