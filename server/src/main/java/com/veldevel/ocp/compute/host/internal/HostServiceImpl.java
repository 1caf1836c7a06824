/*
 * Reads hosts from the metadb and maps each entity either to a full Host through HostMapper or to
 * a six-field HostOverview through toOverview. Filtered queries run in the database as JPA
 * Specifications: toSpecification for the query params, and hasService, which matches hosts
 * through a subquery on host service rows. Lookups by IP load every host with that inner IP, then
 * filter in memory by VPC and SSH port; the forms that need a single host throw NotFoundException
 * when nothing matches. findRemoteHostInfo is the one path that reaches the host itself, through
 * its agent executor.
 */
package com.veldevel.ocp.compute.host.internal;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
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
import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.model.mappers.HostMapper;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.service.compute.HostDaoManager;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Subquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Host models read from the metadb; the remote facts come from the host agent.
 */
@Service
public class HostServiceImpl implements HostService {

    /**
     * hostRepository serves the queries and Specifications, hostDaoManager resolves ids to
     * entities, and remoteExecutorFactory is used only for agent calls.
     */
    private final HostRepository hostRepository;
    private final HostDaoManager hostDaoManager;
    private final RemoteExecutorFactory remoteExecutorFactory;

    public HostServiceImpl(HostRepository hostRepository, HostDaoManager hostDaoManager,
            RemoteExecutorFactory remoteExecutorFactory) {
        this.hostRepository = hostRepository;
        this.hostDaoManager = hostDaoManager;
        this.remoteExecutorFactory = remoteExecutorFactory;
    }

    @Override
    public Host findHost(long hostId) {
        // Only maps whatever findHostEntity returns; loading the entity and any not-found handling
        // belong to the dao manager.
        return HostMapper.INSTANCE.toHost(hostDaoManager.findHostEntity(hostId));
    }

    @Override
    public boolean hostExists(long hostId) {
        // Checks the id only, without loading or mapping the entity.
        return hostRepository.existsById(hostId);
    }

    /**
     * Hosts that exist among the ids, in the order of the ids; unknown ids are skipped.
     */
    @Override
    public List<Host> findHosts(Collection<Long> hostIds) {
        return hostDaoManager.findHostEntities(hostIds).stream().map(HostMapper.INSTANCE::toHost)
                .collect(Collectors.toList());
    }

    @Override
    public List<Host> findHosts(FindHostParams params) {
        throw ExceptionUtils.newException(NotImplementedException.class, "findHosts(FindHostParams)");
    }

    @Override
    public Page<Host> findAll(QueryHostParams params, Pageable pageable) {
        // Filtering and paging run in the database; only the entities on the current page are
        // mapped to Host.
        return hostRepository.findAll(toSpecification(params), pageable).map(HostMapper.INSTANCE::toHost);
    }

    @Override
    public List<HostOverview> findOverviewHosts() {
        // Returns the same list as findAll(): every host in the metadb as an overview, with no
        // filtering.
        return findAll();
    }

    @Override
    public List<HostOverview> findAll() {
        // Loads every host row, and each becomes a HostOverview holding only the fields that
        // toOverview copies.
        return hostRepository.findAll().stream().map(this::toOverview).collect(Collectors.toList());
    }

    @Override
    public List<HostOverview> findAllByHostIds(Collection<Long> hostIds) {
        // Uses the same entity lookup as findHosts(Collection), but maps to overviews instead of
        // full hosts.
        return hostDaoManager.findHostEntities(hostIds).stream().map(this::toOverview).collect(Collectors.toList());
    }

    @Override
    public List<Host> findAvailableHosts(List<HostServiceType> hostServiceTypeList) {
        throw ExceptionUtils.newException(NotImplementedException.class, "findAvailableHosts");
    }

    @Override
    public List<Host> findByServiceTypeAndServiceNameNoAuth(HostServiceType serviceType, String name) {
        // Hosts holding a service row of this type and this name, matched in the database through
        // the hasService subquery.
        return hostRepository.findAll(hasService(serviceType, name)).stream().map(HostMapper.INSTANCE::toHost)
                .collect(Collectors.toList());
    }

    @Override
    public List<HostOverview> findOverviewByServiceTypeAndServiceName(HostServiceType serviceType, String name) {
        // Same hasService match as the method above, returned as overviews.
        return hostRepository.findAll(hasService(serviceType, name)).stream().map(this::toOverview)
                .collect(Collectors.toList());
    }

    @Override
    public Page<Host> findByStatus(List<HostStatus> hostStatusList, Pageable pageable) {
        // The status filter is an IN predicate over the given list, paged in the database.
        Specification<HostEntity> spec = (root, query, cb) -> root.get("status").in(hostStatusList);
        return hostRepository.findAll(spec, pageable).map(HostMapper.INSTANCE::toHost);
    }

    @Override
    public Host findByInnerIpAddressAndSshPort(String ip, int port) {
        // Loads every host with the IP, then returns the first whose SSH port equals port; the
        // null check stops a host with no port from being unboxed. No match throws
        // NotFoundException naming the IP.
        return hostRepository.findByInnerIpAddress(ip).stream()
                .filter(h -> h.getSshPort() != null && h.getSshPort() == port)
                .findFirst().map(HostMapper.INSTANCE::toHost)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, HostEntity.class, ip));
    }

    @Override
    @Deprecated
    public Host findByInnerIpAddress(String ip) {
        // Returns the first host with the IP in repository order, whatever its VPC or port; if
        // there is none it throws NotFoundException.
        return hostRepository.findByInnerIpAddress(ip).stream().findFirst().map(HostMapper.INSTANCE::toHost)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, HostEntity.class, ip));
    }

    @Override
    public Host findByVpcIdAndInnerIpAddress(Long vpcId, String ip) {
        // Takes the first of findListByVpcIdAndInnerIpAddress's matches; an empty list throws
        // NotFoundException naming the IP.
        return findListByVpcIdAndInnerIpAddress(vpcId, ip).stream().findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, HostEntity.class, ip));
    }

    @Override
    public List<Host> findListByVpcIdAndInnerIpAddress(Long vpcId, String ip) {
        // The IP match runs in the database; the VPC id match runs in memory on the mapped hosts,
        // using equals called on the host's VPC id.
        return hostRepository.findByInnerIpAddress(ip).stream().map(HostMapper.INSTANCE::toHost)
                .filter(h -> h.getVpcId().equals(vpcId))
                .collect(Collectors.toList());
    }

    @Override
    public Host findByVpcIdAndInnerIpAddressAndSshPort(Long vpcId, String ip, Integer sshPort) {
        // A null sshPort matches any port, so the result is then the first host in the VPC with
        // the IP; otherwise the ports must be equal.
        return findListByVpcIdAndInnerIpAddress(vpcId, ip).stream()
                .filter(h -> sshPort == null || sshPort.equals(h.getSshPort()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, HostEntity.class, ip));
    }

    @Override
    public Optional<Host> findByVpcAndIpAddressAndSshPort(String vpc, String innerIpAddress, Integer sshPort) {
        // Matches by VPC name, not id: a null or empty vpc picks only hosts whose VPC name is
        // null, otherwise the names must be equal. A null sshPort matches any port, and no match
        // gives an empty Optional instead of an exception.
        return hostRepository.findByInnerIpAddress(innerIpAddress).stream().map(HostMapper.INSTANCE::toHost)
                .filter(h -> StringUtils.isEmpty(vpc) ? h.getVpcName() == null : vpc.equals(h.getVpcName()))
                .filter(h -> sshPort == null || sshPort.equals(h.getSshPort()))
                .findFirst();
    }

    @Override
    public List<Host> findByInnerIpAddressIn(List<String> hostIps) {
        // One IN query over all the IPs; hosts come back in repository order, and IPs with no host
        // add nothing.
        return hostRepository.findByInnerIpAddressIn(hostIps).stream().map(HostMapper.INSTANCE::toHost)
                .collect(Collectors.toList());
    }

    @Override
    public List<TaskInstance> batchCreateHost(BatchCreateHostRequest request) {
        throw ExceptionUtils.newException(NotImplementedException.class, "batchCreateHost");
    }

    @Override
    public Map<Long, Boolean> batchCheckCommandOnHosts(List<Long> hostIds, String command) {
        throw ExceptionUtils.newException(NotImplementedException.class, "batchCheckCommandOnHosts");
    }

    @Override
    public Map<Long, Boolean> batchCheckUserOnHosts(List<Long> hostIds, String user) {
        throw ExceptionUtils.newException(NotImplementedException.class, "batchCheckUserOnHosts");
    }

    @Override
    public void validateCommandExistsOnHosts(List<Long> hostIds, String command) {
        throw ExceptionUtils.newException(NotImplementedException.class, "validateCommandExistsOnHosts");
    }

    @Override
    public void validateUserExistsOnHosts(List<Long> hostIds, String user) {
        throw ExceptionUtils.newException(NotImplementedException.class, "validateUserExistsOnHosts");
    }

    @Override
    public BatchCheckHostDirectoryResponse batchCheckHostDirectoryPermissions(
            BatchCheckHostDirectoryRequest directoryRequest) {
        throw ExceptionUtils.newException(NotImplementedException.class, "batchCheckHostDirectoryPermissions");
    }

    @Override
    public BatchCheckHostUserExistsResponse batchCheckHostUserExists(BatchCheckHostUserExistsRequest userExistsRequest) {
        throw ExceptionUtils.newException(NotImplementedException.class, "batchCheckHostUserExists");
    }

    @Override
    public List<CheckHostPortOccupiedResult> batchCheckPortOccupied(BatchCheckPortOccupiedRequest portOccupiedRequest) {
        throw ExceptionUtils.newException(NotImplementedException.class, "batchCheckPortOccupied");
    }

    @Override
    public List<Host> innerBatchCreateHost(BatchCreateHostRequest request) {
        throw ExceptionUtils.newException(NotImplementedException.class, "innerBatchCreateHost");
    }

    @Override
    public Host updateHost(long hostId, UpdateHostRequest request) {
        throw ExceptionUtils.newException(NotImplementedException.class, "updateHost");
    }

    @Override
    public Host importHost(ImportHostRequest request) {
        throw ExceptionUtils.newException(NotImplementedException.class, "importHost");
    }

    @Override
    public void deleteHost(long hostId, boolean force, boolean operatableBySystem) {
        throw ExceptionUtils.newException(NotImplementedException.class, "deleteHost");
    }

    @Override
    public List<TaskInstance> batchDeleteHost(BatchDeleteHostRequest request) {
        throw ExceptionUtils.newException(NotImplementedException.class, "batchDeleteHost");
    }

    @Override
    public Host startHost(long hostId) {
        throw ExceptionUtils.newException(NotImplementedException.class, "startHost");
    }

    @Override
    public Host stopHost(long hostId) {
        throw ExceptionUtils.newException(NotImplementedException.class, "stopHost");
    }

    /**
     * What the host agent reports of its machine.
     */
    @Override
    public RemoteHostInfo findRemoteHostInfo(long hostId) {
        // A null agent result gives null, not an empty RemoteHostInfo; otherwise six fields are
        // copied across unchanged.
        HostInfoResult info = remoteExecutorFactory.createAgentExecutor(hostId).getHostInfo();
        if (info == null) {
            return null;
        }
        return RemoteHostInfo.builder()
                .hostname(info.getHostname())
                .os(info.getOs())
                .architecture(info.getArchitecture())
                .cpuCount(info.getCpuCount())
                .totalMemory(info.getTotalMemory())
                .diskUsage(info.getDiskUsage())
                .build();
    }

    @Override
    public void deleteHostMasterDataAndCredentialAccesses(long hostId) {
        throw ExceptionUtils.newException(NotImplementedException.class, "deleteHostMasterDataAndCredentialAccesses");
    }

    @Override
    public Host tagResource(Long hostId, List<ResourceTagRequest> requests) {
        throw ExceptionUtils.newException(NotImplementedException.class, "tagResource");
    }

    private HostOverview toOverview(HostEntity entity) {
        // A light view: only the id, name, inner IP, SSH port, kind and status are read from the
        // entity, nothing else.
        return HostOverview.builder()
                .id(entity.getId())
                .name(entity.getName())
                .innerIpAddress(entity.getInnerIpAddress())
                .sshPort(entity.getSshPort())
                .kind(entity.getKind())
                .status(entity.getStatus())
                .build();
    }

    private static Specification<HostEntity> hasService(HostServiceType type, String name) {
        // Keeps hosts whose id appears in a service row where both the type and the name equal the
        // arguments, as id IN (subquery); a host with several services matches if any one row
        // fits.
        return (root, query, cb) -> {
            Subquery<Long> sub = query.subquery(Long.class);
            var service = sub.from(HostServiceEntity.class);
            sub.select(service.get("hostId")).where(cb.equal(service.get("type"), type),
                    cb.equal(service.get("name"), name));
            return root.get("id").in(sub);
        };
    }

    /**
     * Every non-empty field of the params narrows the hosts; empty params give all hosts.
     */
    private static Specification<HostEntity> toSpecification(QueryHostParams params) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(params.getStatusList())) {
                predicates.add(root.get("status").in(params.getStatusList()));
            }
            if (StringUtils.isNotBlank(params.getKeyword())) {
                // The trimmed keyword is wrapped in % for a contains match; for example, " db1 "
                // becomes "%db1%", which matches a name, inner IP or alias containing db1.
                String like = "%" + params.getKeyword().trim() + "%";
                predicates.add(cb.or(cb.like(root.get("name"), like), cb.like(root.get("innerIpAddress"), like),
                        cb.like(root.get("alias"), like)));
            }
            if (CollectionUtils.isNotEmpty(params.getKindList())) {
                // Kinds are compared by their enum names, so the predicate tests the kind
                // attribute against strings, not enum values.
                predicates.add(root.get("kind").in(params.getKindList().stream().map(HostKind::name)
                        .collect(Collectors.toList())));
            }
            if (CollectionUtils.isNotEmpty(params.getIdcIdList())) {
                // The LEFT join itself drops no host, but a host with no idc has a null id there,
                // and the IN test excludes it.
                predicates.add(root.join("idc", JoinType.LEFT).get("id").in(params.getIdcIdList()));
            }
            if (CollectionUtils.isNotEmpty(params.getRegionIdList())) {
                // Region filtering goes through its own join of idc, so when idc ids are also
                // given, each filter uses a separate join.
                Join<Object, Object> idc = root.join("idc", JoinType.LEFT);
                predicates.add(idc.join("region", JoinType.LEFT).get("id").in(params.getRegionIdList()));
            }
            if (CollectionUtils.isNotEmpty(params.getHostTypeIdList())) {
                // The host type filter follows the same LEFT-join pattern as idc.
                predicates.add(root.join("type", JoinType.LEFT).get("id").in(params.getHostTypeIdList()));
            }
            if (CollectionUtils.isNotEmpty(params.getIncludedServiceTypes())) {
                // A host is kept if it has at least one service row of any listed type.
                Subquery<Long> sub = query.subquery(Long.class);
                var service = sub.from(HostServiceEntity.class);
                sub.select(service.get("hostId")).where(service.get("type").in(params.getIncludedServiceTypes()));
                predicates.add(root.get("id").in(sub));
            }
            if (CollectionUtils.isNotEmpty(params.getExcludedServiceTypes())) {
                // NOT IN over the same kind of subquery: a host with any service of an excluded
                // type is dropped, and a host with no services stays.
                Subquery<Long> sub = query.subquery(Long.class);
                var service = sub.from(HostServiceEntity.class);
                sub.select(service.get("hostId")).where(service.get("type").in(params.getExcludedServiceTypes()));
                predicates.add(cb.not(root.get("id").in(sub)));
            }
            // The predicates are combined with AND, so each extra filter narrows the result
            // further.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
