package com.veldevel.ocp.core.security.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.Consumer;

import javax.crypto.Cipher;

import lombok.extern.slf4j.Slf4j;

/**
 * Sensitive values (secrets, passwords) may reach the server encrypted with this process's RSA
 * public key (Base64 of the RSA/PKCS#1 ciphertext). The key pair lives only in memory.
 */
@Slf4j
public final class SensitiveDataUtils {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int KEY_SIZE = 2048;
    private static final KeyPair KEY_PAIR = generateKeyPair();

    private SensitiveDataUtils() {}

    /**
     * The public key (Base64 of its X.509 encoding) that clients encrypt sensitive values with.
     */
    public static String getPublicKey() {
        return Base64.getEncoder().encodeToString(KEY_PAIR.getPublic().getEncoded());
    }

    /**
     * Hands the plain text to the setter when the value is a ciphertext of the public key; a
     * value that is not (a plain value, blank or null) is left as it is.
     */
    public static void decryptAndSetIfNeeded(String value, Consumer<String> setter) {
        if (value == null || value.isEmpty()) {
            return;
        }
        byte[] cipherText;
        try {
            cipherText = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (cipherText.length != KEY_SIZE / 8) {
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY_PAIR.getPrivate());
            setter.accept(new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            log.debug("Value is not encrypted with the public key, keep it as it is");
        }
    }

    private static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA is not available", e);
        }
    }
}
