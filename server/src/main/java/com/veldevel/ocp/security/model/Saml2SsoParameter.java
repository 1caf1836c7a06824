package com.veldevel.ocp.security.model;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;

/**
 * The identity provider's side of a SAML2 relying-party registration, given field by field
 * (reading it from IdP metadata needs OpenSAML).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class Saml2SsoParameter extends SsoParameter {

    /**
     * The identity provider's entity id.
     */
    private String idpEntityId;

    /**
     * Where the authentication request is sent.
     */
    private String ssoUrl;

    /**
     * REDIRECT or POST; null means REDIRECT.
     */
    private Saml2MessageBinding ssoBinding;

    /**
     * The identity provider's X.509 certificate (PEM) that verifies its responses.
     */
    private String verificationCertificate;

    /**
     * Builds the registration under the given id; the service provider's own entity id and ACS
     * location keep Spring Security's defaults. Throws IllegalArgumentException on a bad
     * parameter.
     */
    public RelyingPartyRegistration toRelyingPartyRegistration(String registrationId) {
        Saml2X509Credential verification = Saml2X509Credential.verification(parseCertificate(verificationCertificate));
        return RelyingPartyRegistration.withRegistrationId(registrationId)
                .assertingPartyMetadata(party -> party.entityId(idpEntityId)
                        .singleSignOnServiceLocation(ssoUrl)
                        .singleSignOnServiceBinding(ssoBinding == null ? Saml2MessageBinding.REDIRECT : ssoBinding)
                        .verificationX509Credentials(credentials -> credentials.add(verification)))
                .build();
    }

    private static X509Certificate parseCertificate(String pem) {
        if (pem == null || pem.isBlank()) {
            throw new IllegalArgumentException("SAML2 verification certificate is empty");
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Invalid SAML2 verification certificate: " + e.getMessage(), e);
        }
    }
}
