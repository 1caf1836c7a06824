/*
 * Implements the host lookups with Spring Data's HostRepository. A single id is found directly or
 * reported as NotFound, and many ids are fetched with one repository query and then put back in
 * the callers' order in memory.
 */
package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class HostDaoManagerImpl implements HostDaoManager {

    private final HostRepository hostRepository;

    public HostDaoManagerImpl(HostRepository hostRepository) {
        this.hostRepository = hostRepository;
    }

    @Override
    public HostEntity findHostEntity(Long hostId) {
        // An absent host becomes NotFoundException with COMMON_NOT_FOUND, the entity class and the
        // id.
        return hostRepository.findById(hostId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, HostEntity.class, hostId));
    }

    @Override
    public List<HostEntity> findHostEntities(Collection<Long> hostIds) {
        Map<Long, HostEntity> byId = hostRepository.findAllById(hostIds).stream()
                .collect(Collectors.toMap(HostEntity::getId, Function.identity()));
        List<HostEntity> result = new ArrayList<>();
        // The linked set drops repeated ids but keeps their first positions, and ids without a row
        // are skipped: ids [3, 1, 3, 9] with no host 9 give hosts 3 and 1.
        for (Long id : new LinkedHashSet<>(hostIds)) {
            HostEntity host = byId.get(id);
            if (host != null) {
                result.add(host);
            }
        }
        return result;
    }
}
