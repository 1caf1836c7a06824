/*
 * Provisions a database user in a cluster's sys tenant, or hands back one that can already be
 * used, and returns its name and password. createClusterCdcroUser maps any tenant to its cluster's
 * sys tenant and passes that to createCdcroUser. createCdcroUser lists the tenant's users whose
 * names start with the prefix and reuses the first one, in sorted order, that has a stored
 * credential. Otherwise it picks a free name through getCdcroUsername, creates the user with
 * read-only privileges through DbUserService, and then stores the name and password as a
 * credential through CredentialService so a later call can find and reuse it.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.common.util.PasswordUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.obops.database.DbUserService;
import com.veldevel.ocp.obops.database.model.DbUser;
import com.veldevel.ocp.obops.database.param.CreateDbUserParam;
import com.veldevel.ocp.obops.database.param.DbPrivilegeParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.enums.DbPrivType;
import com.veldevel.ocp.obsdk.enums.MysqlGlobalPrivilege;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CdcroUserService {

    /**
     * Used both to recognise existing users (any name starting with it, such as cdcro_7 or
     * cdcroadmin) and to build new names.
     */
    private static final String PREFIX = "cdcro";
    /**
     * Database on which the new user is granted SELECT, on top of the global SELECT privilege.
     */
    private static final String DB_NAME = "oceanbase";

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private DbUserService dbUserService;

    @Autowired
    private CredentialService credentialService;

    /**
     * Whatever tenant is passed, the user is made in the sys tenant of that tenant's cluster, so
     * once the credential is stored, calls for any tenant of the same cluster get the same user
     * back.
     */
    public CreateCdcroUserResult createClusterCdcroUser(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        Long clusterId = tenantEntity.getClusterId();
        ObTenantEntity sysTenant = tenantDaoManager.getSysTenant(clusterId);
        return createCdcroUser(sysTenant);
    }

    /**
     * Throws IllegalArgumentException unless given a sys tenant; the result's created flag is
     * false when an existing user was reused and true when a new one was made.
     */
    CreateCdcroUserResult createCdcroUser(ObTenantEntity tenantEntity) {
        Validate.isTrue(tenantEntity.isSys(), "only sys tenant can create cdcro user");

        Long tenantId = tenantEntity.getId();
        String tenantName = tenantEntity.getName();
        Long clusterId = tenantEntity.getClusterId();
        String clusterName = tenantEntity.getObCluster().getName();

        // Sorting fixes the order the reuse loop tries names in, and the order is by string:
        // cdcro, cdcro_1, cdcro_10, cdcro_2.
        List<DbUser> users = dbUserService.listUsers(tenantId);
        List<String> candidateUsernames = users.stream()
            .map(DbUser::getUsername)
            .filter(this::isCdcroUsername)
            .sorted()
            .collect(Collectors.toList());

        // reuse an existing cdcro user whose password is known from a stored credential
        for (String username : candidateUsernames) {
            Optional<String> optional = findUserPassword(clusterName, tenantName, username);
            if (optional.isPresent()) {
                log.info("create cdcro user skipped, user already exists, tenantId={}, username={}", tenantId,
                    username);
                return CreateCdcroUserResult.builder()
                    .tenantId(tenantId)
                    .created(false)
                    .username(username)
                    .password(optional.get())
                    .build();
            }
        }

        // Reached only when no matching user has a stored password; all candidate names stay
        // excluded, so a user whose credential is missing is passed over rather than overwritten.
        String username = getCdcroUsername(candidateUsernames);
        String password = PasswordUtils.generateRandomPassword();

        List<MysqlGlobalPrivilege> globalPrivileges = Collections.singletonList(MysqlGlobalPrivilege.SELECT);
        DbPrivilegeParam dbPrivilege = DbPrivilegeParam.builder()
            .dbName(DB_NAME)
            .privileges(Collections.singletonList(DbPrivType.SELECT))
            .build();

        CreateDbUserParam createDbUserParam = CreateDbUserParam.builder()
            .username(username)
            .password(password)
            .globalPrivileges(globalPrivileges.stream().map(MysqlGlobalPrivilege::toString).collect(Collectors.toList()))
            .dbPrivileges(Collections.singletonList(dbPrivilege))
            .build();
        // The user is created before its credential is stored; if the credential step throws, the
        // user exists without a stored password and the next call moves on to a new name.
        dbUserService.createUser(tenantId, createDbUserParam);

        CreateCredentialParam request = new CreateCredentialParam();
        request.setTargetType(AccessTargetType.OB);
        request.setValidate(false);
        request.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
            .clusterId(clusterId)
            .clusterName(clusterName)
            .tenantName(tenantName)
            .username(username)
            .password(password)
            .build());
        // The credential carries the same cluster name, tenant name and user name that
        // findUserPassword searches by, which is what lets a later call reuse this user.
        credentialService.createOrReplaceCredential(request);

        log.info("create cdcro user success, tenantId={}, username={}", tenantId, username);

        return CreateCdcroUserResult.builder()
            .tenantId(tenantId)
            .created(true)
            .username(username)
            .password(password)
            .build();
    }

    /**
     * Returns the password of the first credential found for the user, or empty when none is
     * stored.
     */
    private Optional<String> findUserPassword(String clusterName, String tenantName, String username) {
        SearchCredentialParam param = SearchCredentialParam.ob(clusterName, tenantName, username);
        List<Credential> credentials = credentialService.listCredentials(param);
        return credentials.stream()
            .map(Credential::getObJdbcSecret)
            .map(ObJdbcSecret::getPassword)
            .findFirst();
    }

    /**
     * Tries cdcro first, then cdcro_1, cdcro_2 and so on, and returns the first name not already
     * taken; with cdcro and cdcro_1 present it returns cdcro_2. If all one million names tried are
     * taken, it throws IllegalStateException.
     */
    private String getCdcroUsername(List<String> candidateUsernames) {
        Set<String> set = new HashSet<>(candidateUsernames);
        int maxAttempts = 1000000;
        for (int i = 0; i < maxAttempts; i++) {
            String username = i == 0 ? PREFIX : buildCdcroUsername(i);
            if (!set.contains(username)) {
                return username;
            }
        }
        throw new IllegalStateException("no available cdcro username");
    }

    private boolean isCdcroUsername(String username) {
        return username.startsWith(PREFIX);
    }

    private String buildCdcroUsername(int index) {
        return PREFIX + "_" + index;
    }

    @Value
    @Builder
    public static class CreateCdcroUserResult {
        Long tenantId;
        Boolean created;
        String username;
        String password;
    }

}
