/*
 * Wraps the base SSO integration service to handle client secrets. Before create, update and
 * storeTestSsoConfig run the base logic, the OAuth2 or OIDC client secret is passed through
 * SensitiveDataUtils for decryption. Configs returned by create, update, setEnabled, listAll,
 * findOne and findByName have that secret replaced by a fixed mask. SAML2 configs pass through
 * both steps unchanged. Each override calls the matching base method, so the validation and
 * persistence rules stay in the base class.
 */
package com.veldevel.ocp.security.service;

import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.security.model.Oauth2SsoParameter;
import com.veldevel.ocp.security.model.OidcSsoParameter;
import com.veldevel.ocp.security.model.SetSsoEnabledRequest;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.SsoTestInfo;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class SsoIntegrationServiceDelegate extends SsoIntegrationService {

    /**
     * Fixed mask shown in place of a client secret in every config this class returns.
     */
    private static final String DEFAULT_OBFUSCATED_VALUE = "******";

    @Override
    @Transactional(rollbackFor = Exception.class)
    public SsoIntegrationConfig create(SsoIntegrationConfig config) {
        // The secret is decrypted before the base serializes the parameter to JSON, and only the
        // returned DTO is masked.
        return obfuscate(super.create(decryptIfNeed(config)));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public SsoIntegrationConfig update(Long id, SsoIntegrationConfig config) {
        return obfuscate(super.update(id, decryptIfNeed(config)));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public SsoIntegrationConfig setEnabled(Long id, SetSsoEnabledRequest request) {
        return obfuscate(super.setEnabled(id, request));
    }

    @Override
    public List<SsoIntegrationConfig> listAll() {
        return super.listAll().stream().map(this::obfuscate).collect(Collectors.toList());
    }

    @Override
    public SsoIntegrationConfig findOne(Long id) {
        return this.obfuscate(super.findOne(id));
    }

    @Override
    public SsoIntegrationConfig findByName(String name) {
        return this.obfuscate(super.findByName(name));
    }

    @Override
    public SsoTestInfo storeTestSsoConfig(SsoIntegrationConfig config, HttpServletResponse response) {
        // Only decrypted; the returned test info holds no parameter, so there is nothing to mask.
        return super.storeTestSsoConfig(decryptIfNeed(config), response);
    }

    /**
     * Mutates the given config's parameter in place and returns the same object. The cast assumes
     * the parameter class matches the declared type.
     */
    private SsoIntegrationConfig decryptIfNeed(SsoIntegrationConfig config) {
        // decrypt client secret if need
        switch (config.getType()) {
            case OAuth2:
                Oauth2SsoParameter oauth2SsoParameter = (Oauth2SsoParameter) config.getSsoParameter();
                SensitiveDataUtils.decryptAndSetIfNeeded(oauth2SsoParameter.getClientSecret(),
                        oauth2SsoParameter::setClientSecret);
                break;
            case OIDC:
                OidcSsoParameter oidc = (OidcSsoParameter) config.getSsoParameter();
                SensitiveDataUtils.decryptAndSetIfNeeded(oidc.getClientSecret(), oidc::setClientSecret);
                break;
            default:
                break;
        }

        return config;
    }

    private SsoIntegrationConfig obfuscate(SsoIntegrationConfig config) {
        // The base findByName can return null when neither the repository nor the test cache has
        // the name, so null passes through.
        if (config == null) {
            return null;
        }
        switch (config.getType()) {
            case OAuth2:
                Oauth2SsoParameter oauth2 = (Oauth2SsoParameter) config.getSsoParameter();
                // On configs built by toDto, the parameter was freshly parsed from JSON, so
                // masking it leaves the stored row unchanged.
                oauth2.setClientSecret(DEFAULT_OBFUSCATED_VALUE);
                break;
            case OIDC:
                OidcSsoParameter oidc = (OidcSsoParameter) config.getSsoParameter();
                SensitiveDataUtils.decryptAndSetIfNeeded(oidc.getClientSecret(), oidc::setClientSecret);
                oidc.setClientSecret(DEFAULT_OBFUSCATED_VALUE);
                break;
            default:
                break;
        }

        return config;
    }

}
