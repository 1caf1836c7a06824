/*
 * Declares credential lookup and upkeep for hosts. Credentials can be looked up by host id, host
 * entity or credential id, or listed all at once; they can also be updated, have their access
 * records removed for a set of hosts, be validated, or be created for an agent. The nullSafe
 * lookups return a Credential directly, while getCredentialByHostId wraps it in Optional so
 * callers must handle absence.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.Credential;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

public interface HostCredentialManager {

    Credential nullSafeGetByHostId(long hostId);

    Credential nullSafeGetByHostEntity(HostEntity host);

    Optional<Credential> getCredentialByHostId(long hostId);

    List<Credential> listHostCredentials();

    Credential nullSafeGetByCredentialId(Long credentialId);

    /**
     * rollbackFor = Exception.class makes the update's transaction roll back on checked exceptions
     * as well as unchecked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    void updateCredential(long credentialId, Credential credential);

    void deleteAllCredentialAccessByHostIdIn(AccessTargetType targetType, List<Long> hostIds);

    void checkIsHostCredentialLegal(HostEntity host);

    Credential createOcpAgentCredential(Long appVersionNum, String username, String password);
}
