/*
 * Exercises the SSO integration REST endpoints over a real port, with the composite auth mode, and
 * reads results back through the repository, the service and its delegate. Every test starts with
 * an empty repository. post and put wrap TestRestTemplate. data asserts a 2xx status and unwraps
 * the data field, and refused checks an error status, successful=false, the error code and part of
 * the message. oauth2 and saml2 build configs, and encrypt RSA-encrypts a secret with the
 * program's public key, as a client would before sending it.
 */
package com.veldevel.ocp.security;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.security.model.AuthInfo;
import com.veldevel.ocp.security.model.Oauth2SsoParameter;
import com.veldevel.ocp.security.model.Saml2SsoParameter;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.SsoTestResult;
import com.veldevel.ocp.security.model.SsoType;
import com.veldevel.ocp.security.model.TestSsoIntegrationConfig;
import com.veldevel.ocp.security.model.WebLoginType;
import com.veldevel.ocp.security.repository.SsoIntegrationRepository;
import com.veldevel.ocp.security.service.SsoIntegrationService;
import com.veldevel.ocp.security.service.SsoIntegrationServiceDelegate;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SSO configuration over HTTP (/api/v2/sso-integration) against the started program.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, classes = OcpApplication.class,
        properties = "ocp.iam.auth=composite")
class SsoIntegrationControllerTest {

    private static final String BASE = "/api/v2/sso-integration";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private SsoIntegrationRepository repository;

    @Autowired
    private SsoIntegrationService service;

    @Autowired
    private SsoIntegrationServiceDelegate delegate;

    @BeforeEach
    void clean() {
        // Emptying the repository means the unique-name and one-enabled rules start from nothing
        // in each test.
        repository.deleteAll();
    }

    @Test
    void crudKeepsNamesUniqueOneEnabledAndSecretsMasked() throws Exception {
        // the secret comes in encrypted with the program's public key and is stored decrypted
        JsonNode first = data(post(BASE, oauth2("corp", encrypt("s3cret"), true)));
        long id1 = first.get("id").asLong();
        // The response masks the secret as six asterisks, while the stored config holds the
        // decrypted value.
        assertThat(first.at("/ssoParameter/clientSecret").asText()).isEqualTo("******");
        assertThat(repository.findById(id1).get().getConfig()).contains("\"s3cret\"");
        // oauth2() sets no roles, so PROFILE is the default that comes back.
        assertThat(first.get("defaultRoleNames").get(0).asText()).isEqualTo("PROFILE");

        // A duplicate name is refused with 400 even when the new config is disabled.
        refused(post(BASE, oauth2("corp", "x", false)), 400, "IAM_SSO_DUPLICATED_NAME", "name already exists");
        // Refused because corp is already enabled.
        refused(post(BASE, oauth2("other", "x", true)), 400, "IAM_SSO_TOO_MANY_ENABLED_CONFIG", "enabled");
        // Accepted because it is disabled and has a new name; its secret is sent unencrypted.
        long id2 = data(post(BASE, oauth2("other", "plain", false))).get("id").asLong();

        // at most one enabled, through setEnabled and update too
        assertThat(put(BASE + "/" + id2 + "/enabled", Map.of("enabled", true)).getStatusCode().is2xxSuccessful())
                .isFalse();
        assertThat(put(BASE + "/" + id2, oauth2("other", "plain", true)).getStatusCode().is2xxSuccessful())
                .isFalse();
        // Disabling the first config frees the one enabled slot, so the update that enables id2
        // below succeeds.
        JsonNode disabled = data(put(BASE + "/" + id1 + "/enabled", Map.of("enabled", false)));
        assertThat(disabled.get("enabled").asBoolean()).isFalse();
        assertThat(disabled.at("/ssoParameter/clientSecret").asText()).isEqualTo("******");
        JsonNode updated = data(put(BASE + "/" + id2, oauth2("other2", "plain", true)));
        assertThat(updated.get("name").asText()).isEqualTo("other2");
        assertThat(updated.at("/ssoParameter/clientSecret").asText()).isEqualTo("******");
        // Renaming the first config to a name id2 already holds is refused.
        assertThat(put(BASE + "/" + id1, oauth2("other2", "x", false)).getStatusCode().is2xxSuccessful()).isFalse();

        JsonNode list = rest.getForEntity(BASE + "/", JsonNode.class).getBody();
        // Both names appear in the list, but neither secret does.
        assertThat(list.toString()).contains("other2", "corp").doesNotContain("s3cret", "plain");
        JsonNode one = data(rest.getForEntity(BASE + "/" + id2, JsonNode.class));
        assertThat(one.get("type").asText()).isEqualTo("OAuth2");
        assertThat(one.at("/ssoParameter/clientSecret").asText()).isEqualTo("******");

        assertThat(rest.exchange(BASE + "/" + id1, HttpMethod.DELETE, null, JsonNode.class).getStatusCode()
                .is2xxSuccessful()).isTrue();
        assertThat(repository.findById(id1)).isEmpty();
        // A missing id comes back as 500 with no error code, only a message naming the id.
        refused(rest.getForEntity(BASE + "/" + id1, JsonNode.class), 500, null, "with id " + id1 + " not exists");
    }

    @Test
    void loginTestCachesConfigAndSetsCookie() {
        ResponseEntity<JsonNode> response = post(BASE + "/loginTest", oauth2("corp", encrypt("s3cret"), false));
        JsonNode info = data(response);
        String testLoginId = info.get("testLoginId").asText();
        String name = info.get("name").asText();
        // The cached test config gets a generated name ending in "-corp", and the login URL is
        // built from that name.
        assertThat(name).endsWith("-corp");
        assertThat(info.get("testLoginUrl").asText()).endsWith("/oauth2/authorization/" + name);
        // The cookie carries the same testLoginId and is HttpOnly.
        assertThat(response.getHeaders().get(HttpHeaders.SET_COOKIE))
                .anySatisfy(c -> assertThat(c).contains("testLoginId=" + testLoginId).contains("HttpOnly"));

        // the cached test config is the one a login by that name finds, secret decrypted
        SsoIntegrationConfig cached = service.findByName(name);
        assertThat(cached).isInstanceOf(TestSsoIntegrationConfig.class);
        assertThat(((TestSsoIntegrationConfig) cached).getTestLoginId()).isEqualTo(testLoginId);
        assertThat(((Oauth2SsoParameter) cached.getSsoParameter()).getClientSecret()).isEqualTo("s3cret");

        // Before a result is cached, data is present as JSON null rather than missing; after
        // cacheTestSsoInfo, the cached username comes back.
        assertThat(data(rest.getForEntity(BASE + "/testResult?testLoginId=" + testLoginId, JsonNode.class))
                .isNull()).isTrue();
        service.cacheTestSsoInfo(testLoginId, SsoTestResult.builder().success(true).username("alice").build());
        assertThat(data(rest.getForEntity(BASE + "/testResult?testLoginId=" + testLoginId, JsonNode.class))
                .get("username").asText()).isEqualTo("alice");
    }

    @Test
    void saml2LoginTestIsValidatedAndRoundTripsByType() throws Exception {
        String cert = new String(new ClassPathResource("sso/idp.crt").getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
        JsonNode info = data(post(BASE + "/loginTest", saml2("idp", cert)));
        assertThat(info.get("testLoginUrl").asText()).endsWith("/saml2/authenticate/" + info.get("name").asText());
        SsoIntegrationConfig cached = service.findByName(info.get("name").asText());
        // Converting the cached SAML parameter into a relying-party registration shows the SSO URL
        // survived the round trip.
        assertThat(((Saml2SsoParameter) cached.getSsoParameter()).toRelyingPartyRegistration("r")
                .getAssertingPartyMetadata().getSingleSignOnServiceLocation()).isEqualTo("https://idp.test/sso");

        // A SAML test login with an unparseable certificate is refused.
        assertThat(post(BASE + "/loginTest", saml2("bad", "not a certificate")).getStatusCode().is2xxSuccessful())
                .isFalse();
    }

    @Test
    void authInfoFollowsAuthModeAndEnabledConfig() {
        // With no configs stored, the login type is LOCAL.
        assertThat(service.getAuthInfo().getWebLoginType()).isEqualTo(WebLoginType.LOCAL);

        // configs saved without the enabled or local-auth flag count them as off
        SsoIntegrationConfig unflagged = oauth2("plain", "x", false);
        // A null enabled flag is treated as disabled, so the type stays LOCAL.
        unflagged.setEnabled(null);
        data(post(BASE, unflagged));
        assertThat(service.getAuthInfo().getWebLoginType()).isEqualTo(WebLoginType.LOCAL);
        SsoIntegrationConfig corp = oauth2("corp", "x", true);
        // A null local-auth flag still allows SSO, since the config itself is enabled.
        corp.setLocalAuthEnabled(null);
        data(post(BASE, corp));
        AuthInfo info = service.getAuthInfo();
        assertThat(info.getWebLoginType()).isEqualTo(WebLoginType.SSO);
        assertThat(info.getSsoLoginInfoList().get(0).getLoginUrl()).endsWith("/oauth2/authorization/corp");

        // Unwraps any proxy to reach the real bean and flip its private authType. The value is
        // restored in finally because the context is shared with other tests.
        Object target = AopTestUtils.getUltimateTargetObject(service);
        ReflectionTestUtils.setField(target, "authType", "local");
        try {
            assertThat(service.getAuthInfo().getWebLoginType()).isEqualTo(WebLoginType.DEFAULT);
        } finally {
            ReflectionTestUtils.setField(target, "authType", "composite");
        }
    }

    @Test
    void findByNameGivesSavedConfigBeforeCachedTestConfig() {
        data(post(BASE, oauth2("corp", "s3cret", false)));
        SsoIntegrationConfig saved = service.findByName("corp");
        assertThat(saved).isNotInstanceOf(TestSsoIntegrationConfig.class);
        assertThat(((Oauth2SsoParameter) saved.getSsoParameter()).getClientSecret()).isEqualTo("s3cret");
        // The service returns null for an unknown name rather than throwing, and so does the
        // delegate below.
        assertThat(service.findByName("no-such-name")).isNull();
        // The delegate returns the same config with its secret masked, while the service returns
        // it in plain.
        assertThat(((Oauth2SsoParameter) delegate.findByName("corp").getSsoParameter()).getClientSecret())
                .isEqualTo("******");
        assertThat(delegate.findByName("no-such-name")).isNull();
    }

    private ResponseEntity<JsonNode> post(String path, Object body) {
        return rest.postForEntity(path, body, JsonNode.class);
    }

    private ResponseEntity<JsonNode> put(String path, Object body) {
        return rest.exchange(path, HttpMethod.PUT, new HttpEntity<>(body), JsonNode.class);
    }

    private static void refused(ResponseEntity<JsonNode> response, int status, String code, String message) {
        assertThat(response.getStatusCode().value()).isEqualTo(status);
        assertThat(response.getBody().get("successful").asBoolean()).isFalse();
        // at() yields a missing node whose textValue is null, so passing a null code asserts that
        // the error has no code.
        assertThat(response.getBody().at("/error/code").textValue()).isEqualTo(code);
        assertThat(response.getBody().at("/error/message").asText()).contains(message);
    }

    private static JsonNode data(ResponseEntity<JsonNode> response) {
        assertThat(response.getStatusCode().is2xxSuccessful()).as("%s", response.getBody()).isTrue();
        // path() returns a missing node instead of null when data is absent, so callers can chain
        // calls on it without a null check.
        return response.getBody().path("data");
    }

    private static SsoIntegrationConfig oauth2(String name, String secret, boolean enabled) {
        return SsoIntegrationConfig.builder().name(name).type(SsoType.OAuth2).enabled(enabled).localAuthEnabled(false)
                .ssoParameter(Oauth2SsoParameter.builder().clientId("ocp").clientSecret(secret)
                        .authorizationUri("https://idp.test/authorize").tokenUri("https://idp.test/token").build())
                .build();
    }

    private static SsoIntegrationConfig saml2(String name, String cert) {
        return SsoIntegrationConfig.builder().name(name).type(SsoType.SAML2).enabled(false).localAuthEnabled(true)
                .ssoParameter(Saml2SsoParameter.builder().idpEntityId("https://idp.test").ssoUrl("https://idp.test/sso")
                        .verificationCertificate(cert).build())
                .build();
    }

    private static String encrypt(String plain) {
        try {
            // The public key from SensitiveDataUtils is Base64-encoded X.509; the ciphertext is
            // returned Base64-encoded. Checked crypto exceptions are rethrown unchecked so the
            // helper can be used inline.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(
                            com.veldevel.ocp.core.security.util.SensitiveDataUtils.getPublicKey()))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
