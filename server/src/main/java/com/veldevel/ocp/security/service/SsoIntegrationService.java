/*
 * Manages SSO integration configs: create, update, enable, delete and read them through the
 * repository, convert between the entity and the DTO, and tell the web client which login mode and
 * login URL to use. Entities store the SSO parameter as a JSON string and the role names as a
 * comma-joined string; toEntity and toDto convert in each direction. Write paths keep names unique
 * and allow at most one enabled config. Test logins stage an unsaved config in SsoTestCache under
 * a generated name and login id, set that id as a cookie, and later store and read the test result
 * by that id.
 */
package com.veldevel.ocp.security.service;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.security.entity.SsoIntegrationEntity;
import com.veldevel.ocp.security.model.AuthInfo;
import com.veldevel.ocp.security.model.Oauth2SsoParameter;
import com.veldevel.ocp.security.model.OidcSsoParameter;
import com.veldevel.ocp.security.model.Saml2SsoParameter;
import com.veldevel.ocp.security.model.SetSsoEnabledRequest;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.SsoParameter;
import com.veldevel.ocp.security.model.SsoTestInfo;
import com.veldevel.ocp.security.model.SsoTestResult;
import com.veldevel.ocp.security.model.SsoType;
import com.veldevel.ocp.security.model.TestSsoIntegrationConfig;
import com.veldevel.ocp.security.model.WebLoginType;
import com.veldevel.ocp.security.repository.SsoIntegrationRepository;
import com.veldevel.ocp.security.util.SsoTestCache;
import com.veldevel.ocp.service.iam.user.UserDaoManager;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Primary
public class SsoIntegrationService {

    /**
     * Stored when the request gives no role list at all, so every entity has a non-null role
     * string for getRoleNamesList to split.
     */
    private static final String DEFAULT_ROLE_NAME = "PROFILE";

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private UserDaoManager userDaoManager;

    @Autowired
    private SsoIntegrationRepository ssoIntegrationRepository;

    @Autowired
    private SsoTestCache ssoTestCache;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Defaults to "local"; only the value "composite", compared ignoring case, turns on SSO login
     * info in getAuthInfo.
     */
    @Value("${ocp.iam.auth:local}")
    private String authType;

    @Transactional(rollbackFor = Exception.class)
    public SsoIntegrationConfig create(SsoIntegrationConfig config) {
        // validate name
        Optional<SsoIntegrationEntity> entity = ssoIntegrationRepository.findByName(config.getName());
        // Fails with IAM_SSO_DUPLICATED_NAME when a config with this exact name already exists.
        ExceptionUtils.illegalArgs(!entity.isPresent(), ErrorCodes.IAM_SSO_DUPLICATED_NAME);

        // A new config may be enabled only if no stored config is enabled. A disabled or null flag
        // skips this check.
        if (Boolean.TRUE.equals(config.getEnabled())) {
            boolean existEnabledConfig = ssoIntegrationRepository.findAll().stream()
                    .anyMatch(e -> Boolean.TRUE.equals(e.getEnabled()));
            ExceptionUtils.require(!existEnabledConfig, ErrorCodes.IAM_SSO_TOO_MANY_ENABLED_CONFIG);
        }

        // saveAndFlush writes the row inside this transaction, so database errors surface here and
        // the rollback covers them.
        return toDto(ssoIntegrationRepository.saveAndFlush(toEntity(config)));
    }

    @Transactional(rollbackFor = Exception.class)
    public SsoIntegrationConfig update(Long id, SsoIntegrationConfig config) {
        // Throws if the id is unknown, before any validation runs.
        SsoIntegrationEntity existEntity = nullSafeGet(id);

        // The uniqueness check runs only when the name changes in more than case. For example,
        // renaming "corp" to "Corp" skips the lookup.
        if (!existEntity.getName().equalsIgnoreCase(config.getName())) {
            // validate name
            ExceptionUtils.illegalArgs(!ssoIntegrationRepository.findByName(config.getName()).isPresent(),
                    ErrorCodes.IAM_SSO_DUPLICATED_NAME);
        }

        // Passing this id excludes the config itself, so re-saving a config that is already
        // enabled is allowed.
        requireNoOtherEnabled(id, config.getEnabled());
        // The entity is rebuilt from the request; the original creatorId is carried over.
        SsoIntegrationEntity entity = toEntity(config);
        // toEntity takes the id from the request body; the path id overrides it so the existing
        // row is replaced.
        entity.setId(id);
        // toEntity sets the creator to the current user, so the original creator is restored here.
        entity.setCreatorId(existEntity.getCreatorId());
        return toDto(ssoIntegrationRepository.saveAndFlush(entity));
    }

    @Transactional(rollbackFor = Exception.class)
    public SsoIntegrationConfig setEnabled(Long id, SetSsoEnabledRequest request) {
        SsoIntegrationEntity entity = nullSafeGet(id);
        // Checked against the stored rows before the flag changes, so enabling a second config
        // fails and the entity stays untouched.
        requireNoOtherEnabled(id, request.isEnabled());

        entity.setEnabled(request.isEnabled());
        return toDto(ssoIntegrationRepository.saveAndFlush(entity));
    }

    /**
     * With config 1 enabled and config 2 disabled, enabling 2 fails because 1 is enabled and is
     * not 2. Enabling 1 passes because 1 is excluded. A false or null flag skips the scan.
     */
    private void requireNoOtherEnabled(Long id, Boolean enabled) {
        if (Boolean.TRUE.equals(enabled)) {
            ExceptionUtils.require(ssoIntegrationRepository.findAll().stream()
                    .noneMatch(e -> Boolean.TRUE.equals(e.getEnabled()) && !e.getId().equals(id)), ErrorCodes.IAM_SSO_TOO_MANY_ENABLED_CONFIG);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        SsoIntegrationEntity entity = nullSafeGet(id);
        // Deletes the entity loaded by nullSafeGet, so an unknown id throws rather than passing
        // silently.
        ssoIntegrationRepository.delete(entity);
    }

    /**
     * Three outcomes. Any auth type other than composite gives DEFAULT with no SSO list. Composite
     * with no enabled config gives LOCAL. Otherwise the result is SSO or SSO_WITH_LOCAL with a
     * single login entry built from the enabled config.
     */
    public AuthInfo getAuthInfo() {
        if (!"composite".equalsIgnoreCase(authType)) {
            return AuthInfo.builder()
                    .webLoginType(WebLoginType.DEFAULT)
                    .build();
        }

        // Takes the first enabled config. create, update and setEnabled keep this to at most one.
        SsoIntegrationEntity entity = ssoIntegrationRepository.findAll().stream()
                .filter(e -> Boolean.TRUE.equals(e.getEnabled())).findFirst().orElse(null);
        if (entity == null) {
            return AuthInfo.builder()
                    .webLoginType(WebLoginType.LOCAL)
                    .build();
        }

        // The login URL is built from the stored name and type; an unrecognized type throws from
        // resolveLoginUrl.
        AuthInfo.SsoLoginInfo info = AuthInfo.SsoLoginInfo.builder()
                .name(entity.getName())
                .loginUrl(resolveLoginUrl(entity.getType(), entity.getName()))
                .build();
        return AuthInfo.builder()
                .webLoginType(getWebLoginType(entity))
                .ssoLoginInfoList(Collections.singletonList(info))
                .build();
    }

    /**
     * A localAuthEnabled of true gives SSO_WITH_LOCAL; false or null gives SSO.
     */
    private WebLoginType getWebLoginType(SsoIntegrationEntity entity) {
        if (entity == null) {
            return WebLoginType.LOCAL;
        }

        if (Boolean.TRUE.equals(entity.getLocalAuthEnabled())) {
            return WebLoginType.SSO_WITH_LOCAL;
        }

        return WebLoginType.SSO;
    }

    public List<SsoIntegrationConfig> listAll() {
        // Every row is passed through toDto, which parses its JSON and resolves its creator's
        // username.
        return ssoIntegrationRepository.findAll().stream().map(this::toDto).collect(Collectors.toList());
    }

    public SsoIntegrationConfig findOne(Long id) {
        // Throws the same not-exists RuntimeException as the write paths when the id is unknown.
        return toDto(nullSafeGet(id));
    }

    /**
     * Falls back to the test cache so a staged test config resolves by its generated name. Because
     * orElse takes an already evaluated argument, the cache is queried even when the repository
     * finds a match.
     */
    public SsoIntegrationConfig findByName(String name) {
        return ssoIntegrationRepository.findByName(name).map(this::toDto)
                .orElse(ssoTestCache.getSsoConfig(name));
    }

    /**
     * Validates SAML2 parameters, wraps the config with a new UUID login id, and prefixes its name
     * with the current time in hex. With a time of 255 ms and the name "corp", the test name is
     * "ff-corp". It then caches the config, sets the cookie and returns the id, name and URL.
     */
    public SsoTestInfo storeTestSsoConfig(SsoIntegrationConfig config, HttpServletResponse response) {
        validateIfNeed(config);

        // Generate test login id
        String testLoginId = UUID.randomUUID().toString();
        TestSsoIntegrationConfig testConfig = TestSsoIntegrationConfig.build(testLoginId, config);
        String testName = Long.toHexString(System.currentTimeMillis()) + '-' + testConfig.getName();
        // The URL is built from the prefixed name, so its last path segment matches the name under
        // which the config is cached and later found by findByName.
        String testLoginUrl = resolveLoginUrl(testConfig.getType(), testName);
        // Renamed only after the URL is built; the cached copy carries the prefixed name while the
        // caller's config keeps the original name.
        testConfig.setName(testName);

        // Store test configurations
        ssoTestCache.cacheSsoConfig(testConfig);
        addTestLoginIdToCookie(response, testLoginId);

        return SsoTestInfo.builder()
                .testLoginId(testLoginId)
                .name(testName)
                .testLoginUrl(testLoginUrl)
                .build();
    }

    /**
     * A max age of -1 makes this a browser-session cookie. The path "/" sends it on every request,
     * and HttpOnly keeps it out of page scripts.
     */
    private void addTestLoginIdToCookie(HttpServletResponse response, String testLoginId) {
        Cookie cookie = new Cookie("testLoginId", testLoginId);
        cookie.setMaxAge(-1);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    public void cacheTestSsoInfo(String testLoginId, SsoTestResult result) {
        // Without a login id there is no key to store under, so the result is dropped.
        if (testLoginId == null) {
            return;
        }

        ssoTestCache.cacheTestSsoInfo(testLoginId, result);
    }

    public SsoTestResult getTestSsoInfo(String testLoginId) {
        // A null id yields null instead of a cache lookup.
        if (testLoginId == null) {
            return null;
        }

        return ssoTestCache.getTestSsoInfo(testLoginId);
    }

    /**
     * Only SAML2 is checked. Building the relying party registration is done only for the errors
     * it may raise; the result is discarded. A parameter that cannot become a registration stops
     * the test before anything is cached.
     */
    private void validateIfNeed(SsoIntegrationConfig config) {
        if (config.getType() == SsoType.SAML2) {
            // The cast assumes the parameter object matches the SAML2 type; a mismatch throws
            // ClassCastException.
            Saml2SsoParameter parameter = (Saml2SsoParameter) config.getSsoParameter();
            parameter.toRelyingPartyRegistration(config.getName());
        }
    }

    /**
     * Shared by update, setEnabled, delete and findOne; an unknown id becomes a plain
     * RuntimeException that names the id.
     */
    private SsoIntegrationEntity nullSafeGet(Long id) {
        Optional<SsoIntegrationEntity> entityOpt = ssoIntegrationRepository.findById(id);
        if (!entityOpt.isPresent()) {
            throw new RuntimeException("SSO integration with id " + id + " not exists");
        }

        return entityOpt.get();
    }

    /**
     * The creator is always the current user. The parameter is serialized to JSON and the role
     * list is joined by getRoleNameStr.
     */
    private SsoIntegrationEntity toEntity(SsoIntegrationConfig config) {
        return SsoIntegrationEntity.builder()
                .id(config.getId())
                .creatorId(authenticationFacade.currentUserId())
                .name(config.getName())
                .type(config.getType())
                .config(JsonUtils.toJsonString(config.getSsoParameter()))
                .defaultRoleNames(getRoleNameStr(config.getDefaultRoleNames()))
                .localAuthEnabled(config.getLocalAuthEnabled())
                .enabled(config.getEnabled())
                .build();
    }

    /**
     * The creator id is turned into a username, or null if no user is found. The parameter is
     * parsed back by type, and the role string is split into a list.
     */
    private SsoIntegrationConfig toDto(SsoIntegrationEntity entity) {
        return SsoIntegrationConfig.builder()
                .id(entity.getId())
                .name(entity.getName())
                .creator(getUsername(entity.getCreatorId()))
                .type(entity.getType())
                .ssoParameter(getSsoParameter(entity))
                .defaultRoleNames(getRoleNamesList(entity.getDefaultRoleNames()))
                .localAuthEnabled(entity.getLocalAuthEnabled())
                .enabled(entity.getEnabled())
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime())
                .build();
    }

    private String getUsername(Long userId) {
        return userDaoManager.getUsername(userId).orElse(null);
    }

    /**
     * The stored type picks the JSON target class. OAuth2, OIDC and SAML2 are handled; any other
     * type throws.
     */
    private SsoParameter getSsoParameter(SsoIntegrationEntity entity) {
        switch (entity.getType()) {
            case OAuth2:
                return JsonUtils.fromJson(entity.getConfig(), Oauth2SsoParameter.class);
            case OIDC:
                return JsonUtils.fromJson(entity.getConfig(), OidcSsoParameter.class);
            case SAML2:
                return JsonUtils.fromJson(entity.getConfig(), Saml2SsoParameter.class);
            default:
                throw new RuntimeException("Unrecognized sso type " + entity.getType());
        }
    }

    /**
     * ["A","B"] becomes "A,B", a null list becomes "PROFILE", and an empty list becomes "".
     */
    private String getRoleNameStr(List<String> roleNames) {
        return Optional.ofNullable(roleNames)
                .map(strings -> String.join(",", strings)).orElse(DEFAULT_ROLE_NAME);
    }

    /**
     * "A,B" becomes [A, B] and "" becomes [""]. Arrays.asList returns a fixed-size list, so
     * callers cannot add or remove roles on it.
     */
    private List<String> getRoleNamesList(String roleNames) {
        return Arrays.asList(roleNames.split(","));
    }

    /**
     * OAuth2 and OIDC share one path pattern. For the name "corp", OIDC gives the OCP address
     * followed by "/oauth2/authorization/corp", and SAML2 gives the address followed by
     * "/saml2/authenticate/corp".
     */
    private String resolveLoginUrl(SsoType type, String name) {
        switch (type) {
            case OAuth2:
            case OIDC:
                return propertyManager.getOcpAddress() + "/oauth2/authorization/" + name;
            case SAML2:
                return propertyManager.getOcpAddress() + "/saml2/authenticate/" + name;
            default:
                throw new RuntimeException("Unrecognized sso type " + type);
        }
    }
}
