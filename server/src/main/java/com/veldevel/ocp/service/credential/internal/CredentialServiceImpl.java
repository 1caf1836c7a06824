/*
 * Stores each credential as a row whose secret parts (SSH, agent, OB JDBC, object storage) are
 * grouped in one Secret. That Secret is written as JSON by Jackson and encrypted by an encryptor
 * built at startup from the key file. Creation derives a name when none is given, copies the OB
 * cluster, tenant and user into plain columns, and re-reads the row to return it. Every search
 * builds one SQL query from the non-null filters and decrypts each row it maps, and the password
 * lookups run such a search and read the OB JDBC secret of the matches in id order. loadSecretKey
 * must run before any read or write, which Spring ensures through @PostConstruct.
 */
package com.veldevel.ocp.service.credential.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.encrypt.TextEncryptor;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.model.credential.MetricOnlyConfig;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.BatchValidateCredentialParam;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ExportCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import jakarta.annotation.PostConstruct;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Credentials kept in the metadb table profile_credential: one row per credential with its target
 * type, the OB target (cluster, tenant, user) as columns for lookups, and the secret as JSON,
 * encrypted with the key in the key file (created with a random key on first start).
 * Serves the private deployment; the cloud one has CredentialServiceOnCloudImpl.
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "ocp.env", havingValue = "private", matchIfMissing = true)
public class CredentialServiceImpl implements CredentialService {

    /**
     * Unknown properties are ignored, so stored JSON with keys that Secret lacks is still read.
     * Nulls are written by default, so each part appears as a key.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * mapRow reads columns by name, so their order here does not matter, but each column it reads
     * must be in this list.
     */
    private static final String COLUMNS =
            "id, name, description, target_type, cluster_name, tenant_name, username, secret, create_time, update_time";

    @Autowired
    private JdbcTemplate metaJdbcTemplate;

    /**
     * Defaults to .ocp/credential.key under the user's home directory unless
     * ocp.credential.key-file is set.
     */
    @Value("${ocp.credential.key-file:${user.home}/.ocp/credential.key}")
    private String keyFile;

    /**
     * Set once by loadSecretKey; writeSecret and readSecret use it for every row.
     */
    private TextEncryptor secretEncryptor;

    @PostConstruct
    public void loadSecretKey() throws IOException, DecoderException {
        // An existing file is reused as it is, so rows written earlier are read with the same key.
        // Replacing or losing the file leaves those rows under a key the encryptor no longer has.
        Path path = Paths.get(keyFile);
        if (Files.notExists(path)) {
            Files.createDirectories(path.toAbsolutePath().getParent());
            // 32 random bytes from SecureRandom, stored as 64 hex characters in ASCII.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            // The file is created with owner read and write permissions before the key is written
            // into it, so those permissions are in place first. createFile also throws
            // FileAlreadyExistsException if the file appeared meanwhile.
            Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            Files.write(path, Hex.encodeHexString(key).getBytes(StandardCharsets.US_ASCII));
            log.info("created credential key file {}", path);
        }
        // Surrounding whitespace such as a trailing newline is trimmed. Content that is not hex of
        // even length makes decodeHex throw DecoderException, and bean creation then fails.
        secretEncryptor = Encryptors.aesGcm(Hex.decodeHex(Files.readString(path).trim()));
    }

    /**
     * The secret part of a row, as stored.
     */
    @Data
    static class Secret {
        /**
         * Each part is null unless the credential carries that kind of secret, and several parts
         * can be set at once.
         */
        private SshSecret sshSecret;
        private AgentSecret agentSecret;
        private ObJdbcSecret obJdbcSecret;
        private ObjectStorageSecret objectStorageSecret;
    }

    @Override
    public ValidationResult validateCredential(ValidateCredentialParam request) {
        throw ExceptionUtils.newException(NotImplementedException.class, "validateCredential");
    }

    @Override
    public List<ValidationResult> batchValidateCredential(BatchValidateCredentialParam request) {
        throw ExceptionUtils.newException(NotImplementedException.class, "batchValidateCredential");
    }

    @Override
    public Credential createCredential(CreateCredentialParam param) {
        // Checks that param and its target type are set before anything below reads them.
        ExceptionUtils.illegalArgs(param != null && param.getTargetType() != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "targetType");
        Secret secret = toSecret(param);
        ObJdbcSecret ob = secret.getObJdbcSecret();
        // Without a given name, a credential with an OB property is named user@tenant#cluster, for
        // example root@sys#c1. Any other credential is named after its target type in lower case,
        // so OBPROXY without an OB property becomes obproxy.
        String name = param.getName() != null ? param.getName()
                : ob != null ? ob.getUsername() + "@" + ob.getTenantName() + "#" + ob.getClusterName()
                        : param.getTargetType().name().toLowerCase();
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        metaJdbcTemplate.update(con -> {
            PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO profile_credential (name, description, target_type, cluster_name, tenant_name, "
                            + "username, secret) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, name);
            ps.setString(2, param.getDescription());
            ps.setString(3, param.getTargetType().name());
            // The OB target also goes into plain columns, which listCredentials filters on. These
            // stay null for credentials without an OB property, so searches by cluster, tenant or
            // user never return those credentials.
            ps.setString(4, ob == null ? null : ob.getClusterName());
            ps.setString(5, ob == null ? null : ob.getTenantName());
            ps.setString(6, ob == null ? null : ob.getUsername());
            // Only the secret column is encrypted.
            ps.setString(7, writeSecret(secret));
            return ps;
        }, keyHolder);
        // The id comes from the generated key of the insert.
        long id = keyHolder.getKey().longValue();
        log.info("created credential id={}, targetType={}, name={}", id, param.getTargetType(), name);
        // Re-reading returns the row as stored, including columns the insert leaves to the
        // database, such as create_time.
        return getCredential(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Credential createOrReplaceCredential(CreateCredentialParam param) {
        ObJdbcCredentialProperty ob = param.getObJdbcCredentialProperty();
        // Only an OB credential with an OB property replaces anything. Every other call is a plain
        // create, so repeated creates of other types add new rows.
        if (param.getTargetType() == AccessTargetType.OB && ob != null) {
            for (Credential existing : listCredentials(
                    SearchCredentialParam.ob(ob.getClusterName(), ob.getTenantName(), ob.getUsername()))) {
                // Every earlier match for the same cluster, tenant and user is deleted, not just
                // one.
                deleteCredential(existing.getId());
            }
        }
        return createCredential(param);
    }

    @Override
    public Credential modifyCredential(Long credentialId, ModifyCredentialParam param) {
        // Throws NotFound for an unknown id before anything is written.
        Credential credential = getCredential(credentialId);
        Secret secret = new Secret();
        secret.setSshSecret(credential.getSshSecret());
        secret.setAgentSecret(credential.getAgentSecret());
        secret.setObJdbcSecret(credential.getObJdbcSecret());
        secret.setObjectStorageSecret(credential.getObjectStorageSecret());
        // The one new password goes to every OB, SSH and agent secret present, and the object
        // storage secret is kept as it was.
        if (param.getPassword() != null) {
            if (secret.getObJdbcSecret() != null) {
                secret.getObJdbcSecret().setPassword(param.getPassword());
            }
            if (secret.getSshSecret() != null) {
                secret.getSshSecret().setPassword(param.getPassword());
            }
            if (secret.getAgentSecret() != null) {
                secret.getAgentSecret().setPassword(param.getPassword());
            }
        }
        // COALESCE keeps the stored name or description when the param leaves it null. The secret
        // is always rewritten and so encrypted again, and the OB columns are not changed.
        metaJdbcTemplate.update("UPDATE profile_credential SET name = COALESCE(?, name), "
                + "description = COALESCE(?, description), secret = ? WHERE id = ?",
                param.getName(), param.getDescription(), writeSecret(secret), credentialId);
        return getCredential(credentialId);
    }

    @Override
    public void batchDeleteCredential(DeleteCredentialParam param) {
        // Ids are deleted one statement at a time, and an id with no row is not an error.
        param.getCredentialIds().forEach(this::deleteCredential);
    }

    @Override
    public void deleteCredential(Long credentialId) {
        metaJdbcTemplate.update("DELETE FROM profile_credential WHERE id = ?", credentialId);
    }

    @Override
    public void deleteCredentialAccessByResourceIdIn(AccessTargetType resourceType, List<Long> resourceIdList) {
        throw ExceptionUtils.newException(NotImplementedException.class, "deleteCredentialAccessByResourceIdIn");
    }

    @Override
    public void bindCredentialAndResources(Long credentialId, List<Long> resourceIdList) {
        throw ExceptionUtils.newException(NotImplementedException.class, "bindCredentialAndResources");
    }

    @Override
    public void unbindCredentialAndResources(Long credentialId, List<Long> resourceIdList) {
        throw ExceptionUtils.newException(NotImplementedException.class, "unbindCredentialAndResources");
    }

    @Override
    public Page<Credential> listCredentialsPagination(SearchCredentialParam param, Pageable pageable) {
        List<Credential> all = listCredentials(param);
        if (pageable.isUnpaged()) {
            return new PageImpl<>(all, pageable, all.size());
        }
        // Pages are cut from the whole matching list. With 25 matches and page size 10, page 2
        // (counting from 0) gives items 20 to 24. Page 3 starts at 30, which is clamped to 25,
        // giving an empty page whose total is still 25.
        int from = (int) Math.min(pageable.getOffset(), all.size());
        int to = Math.min(from + pageable.getPageSize(), all.size());
        return new PageImpl<>(all.subList(from, to), pageable, all.size());
    }

    @Override
    public List<Credential> listCredentials(SearchCredentialParam param) {
        // WHERE 1 = 1 lets every filter start with AND. A filter left null is not applied, so an
        // empty param matches every row.
        StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM profile_credential WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        if (param.getTargetType() != null) {
            sql.append(" AND target_type = ?");
            args.add(param.getTargetType().name());
        }
        if (param.getName() != null) {
            sql.append(" AND name = ?");
            args.add(param.getName());
        }
        if (param.getClusterName() != null) {
            sql.append(" AND cluster_name = ?");
            args.add(param.getClusterName());
        }
        if (param.getTenantName() != null) {
            sql.append(" AND tenant_name = ?");
            args.add(param.getTenantName());
        }
        if (param.getUsername() != null) {
            sql.append(" AND username = ?");
            args.add(param.getUsername());
        }
        // Ascending id order is why the password lookups below return the oldest matching
        // credential first.
        sql.append(" ORDER BY id");
        return metaJdbcTemplate.query(sql.toString(), this::mapRow, args.toArray());
    }

    @Override
    public List<Credential> listCredentials(AccessTargetType resourceType) {
        return listCredentials(SearchCredentialParam.builder().targetType(resourceType).build());
    }

    @Override
    public List<Credential> listCredentials(AccessTargetType resourceType, List<Long> resourceIdsList) {
        // Filters on each credential's own id, not on a resource id.
        return listCredentials(resourceType).stream().filter(c -> resourceIdsList.contains(c.getId()))
                .collect(Collectors.toList());
    }

    @Override
    public Credential getCredential(Long credentialId) {
        // Uses query rather than queryForObject, so an absent row becomes NotFoundException
        // instead of a Spring data access exception.
        List<Credential> found = metaJdbcTemplate.query(
                "SELECT " + COLUMNS + " FROM profile_credential WHERE id = ?", this::mapRow, credentialId);
        if (found.isEmpty()) {
            throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, Credential.class, credentialId);
        }
        return found.get(0);
    }

    /**
     * Password of the first credential stored for the user of the tenant in the cluster; null if
     * none is stored.
     */
    @Override
    public String acquireObPassword(String clusterName, String tenantName, String username) {
        return findAllObJdbcPasswords(clusterName, tenantName, username).stream().findFirst().orElse(null);
    }

    @Override
    public String acquireObPassword(Long clusterId, String tenantName, String username) {
        // The cluster id is kept only inside the secret, so the SQL filters on tenant and user and
        // the id is compared after decryption. Objects.equals makes a null clusterId match secrets
        // that have no cluster id.
        return listCredentials(SearchCredentialParam.builder().targetType(AccessTargetType.OB)
                .tenantName(tenantName).username(username).build()).stream()
                .map(Credential::getObJdbcSecret)
                .filter(s -> s != null && Objects.equals(s.getClusterId(), clusterId))
                .map(ObJdbcSecret::getPassword)
                .findFirst().orElse(null);
    }

    @Override
    public String acquireOdpPassword(String clusterName) {
        // A proxy credential's password is read from its OB JDBC secret part, and matches without
        // that part are skipped.
        return listCredentials(SearchCredentialParam.builder().targetType(AccessTargetType.OBPROXY)
                .clusterName(clusterName).build()).stream()
                .map(Credential::getObJdbcSecret)
                .filter(Objects::nonNull)
                .map(ObJdbcSecret::getPassword)
                .findFirst().orElse(null);
    }

    @Override
    public List<String> findAllObJdbcPasswords(String clusterName, String tenantName, String username) {
        // Credentials without an OB JDBC secret are skipped, and a stored null password stays in
        // the list as null.
        return listCredentials(SearchCredentialParam.ob(clusterName, tenantName, username)).stream()
                .map(Credential::getObJdbcSecret)
                .filter(Objects::nonNull)
                .map(ObJdbcSecret::getPassword)
                .collect(Collectors.toList());
    }

    @Override
    public Resource exportCredentials(ExportCredentialParam request) {
        throw ExceptionUtils.newException(NotImplementedException.class, request);
    }

    @Override
    public CredentialValidateResult importCredentialPreCheck(String secret, MultipartFile file) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public CredentialValidateResult importCredential(String secret, List<Long> numbers, MultipartFile file) {
        throw ExceptionUtils.newException(NotImplementedException.class);
    }

    @Override
    public void recalculateCredentials(String oldSecret, String newSecret) {
        throw ExceptionUtils.newException(NotImplementedException.class, "recalculateCredentials");
    }

    @Override
    public void updateEncryptSecretKey(String newSecret) {
        throw ExceptionUtils.newException(NotImplementedException.class, "updateEncryptSecretKey");
    }

    @Override
    public MetricOnlyConfig searchMetricOnlyConfig() {
        throw ExceptionUtils.newException(NotImplementedException.class, "searchMetricOnlyConfig");
    }

    /**
     * The OB property is copied field by field into an ObJdbcSecret, and the other three parts are
     * taken from the param as given.
     */
    private Secret toSecret(CreateCredentialParam param) {
        Secret secret = new Secret();
        ObJdbcCredentialProperty ob = param.getObJdbcCredentialProperty();
        if (ob != null) {
            secret.setObJdbcSecret(ObJdbcSecret.builder()
                    .clusterId(ob.getClusterId())
                    .clusterName(ob.getClusterName())
                    .tenantName(ob.getTenantName())
                    .username(ob.getUsername())
                    .password(ob.getPassword())
                    .build());
        }
        secret.setSshSecret(param.getSshSecret());
        secret.setAgentSecret(param.getAgentSecret());
        secret.setObjectStorageSecret(param.getObjectStorageSecret());
        return secret;
    }

    private Credential mapRow(ResultSet rs, int rowNum) throws SQLException {
        // Each mapped row is decrypted and parsed, so a search costs one decryption per match.
        Secret secret = readSecret(rs.getString("secret"));
        // AccessTargetType.valueOf throws IllegalArgumentException for a target_type not in the
        // enum, which fails the whole query.
        return Credential.builder()
                .id(rs.getLong("id"))
                .name(rs.getString("name"))
                .description(rs.getString("description"))
                .targetType(AccessTargetType.valueOf(rs.getString("target_type")))
                .sshSecret(secret.getSshSecret())
                .agentSecret(secret.getAgentSecret())
                .obJdbcSecret(secret.getObJdbcSecret())
                .objectStorageSecret(secret.getObjectStorageSecret())
                .createTime(toOffset(rs.getTimestamp("create_time")))
                .updateTime(toOffset(rs.getTimestamp("update_time")))
                .build();
    }

    private static OffsetDateTime toOffset(Timestamp ts) {
        // The instant is shown at the JVM's default zone offset for that moment.
        return ts == null ? null : ts.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }

    private String writeSecret(Secret secret) {
        try {
            // The secret is turned into JSON first and then encrypted; readSecret undoes the two
            // steps in reverse order.
            return secretEncryptor.encrypt(MAPPER.writeValueAsString(secret));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("cannot serialize credential secret", e);
        }
    }

    private Secret readSecret(String stored) {
        try {
            // a row stored before secrets were encrypted holds the JSON itself
            String json = stored == null || stored.startsWith("{") ? stored : secretEncryptor.decrypt(stored);
            // A null column yields a Secret with every part null.
            return json == null ? new Secret() : MAPPER.readValue(json, Secret.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("cannot read credential secret", e);
        }
    }
}
