package com.veldevel.ocp.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Text encryptors of the platform.
 */
public final class Encryptors {

    /** System property (or environment variable OCP_LEGACY_ENCRYPT_PASSWORD) holding the legacy password. */
    public static final String LEGACY_PASSWORD_PROPERTY = "ocp.legacy.encrypt.password";
    private static final String DEFAULT_LEGACY_PASSWORD = "ocp";

    private Encryptors() {}

    /**
     * The encryptor of values stored by older releases: AES (ECB, PKCS5 padding) as lower-case hex, keyed by the
     * first 16 bytes of SHA-256 of the legacy password.
     */
    public static TextEncryptor ocpLegacy() {
        String password = System.getProperty(LEGACY_PASSWORD_PROPERTY);
        if (password == null) {
            password = System.getenv("OCP_LEGACY_ENCRYPT_PASSWORD");
        }
        return new AesHexEncryptor(password == null ? DEFAULT_LEGACY_PASSWORD : password);
    }

    static final class AesHexEncryptor implements TextEncryptor {

        private final SecretKeySpec key;

        AesHexEncryptor(String password) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
                this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String encrypt(String text) {
            if (text == null) {
                return null;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return Hex.encodeHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("encrypt failed", e);
            }
        }

        @Override
        public String decrypt(String encryptedText) {
            if (encryptedText == null) {
                return null;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                return new String(cipher.doFinal(Hex.decodeHex(encryptedText)), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | DecoderException e) {
                throw new IllegalArgumentException("cannot decrypt the value with the legacy key", e);
            }
        }
    }
}
