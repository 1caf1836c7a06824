/*
 * Two TextEncryptor implementations behind static factories: ocpLegacy derives an AES key from a
 * password found in settings, and aesGcm wraps a key the caller supplies. Both return null for
 * null input. A failure while encrypting raises IllegalStateException; a value that cannot be
 * decrypted (wrong key, bad encoding, failed tag check) raises IllegalArgumentException.
 */
package com.veldevel.ocp.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Text encryptors of the platform.
 */
public final class Encryptors {

    /** System property (or environment variable OCP_LEGACY_ENCRYPT_PASSWORD) holding the legacy password. */
    public static final String LEGACY_PASSWORD_PROPERTY = "ocp.legacy.encrypt.password";

    private Encryptors() {}

    /**
     * The encryptor of values stored by older releases: AES (ECB, PKCS5 padding) as lower-case hex, keyed by the
     * first 16 bytes of SHA-256 of the legacy password. Without a password every use fails.
     */
    public static TextEncryptor ocpLegacy() {
        // The system property is checked first and the environment variable is the fallback; both
        // are read on every call, and each encryptor hashes its password once, when it is built.
        String password = System.getProperty(LEGACY_PASSWORD_PROPERTY);
        if (password == null) {
            password = System.getenv("OCP_LEGACY_ENCRYPT_PASSWORD");
        }
        // A null password still yields an encryptor; the failure is deferred to its first encrypt
        // or decrypt call.
        return new AesHexEncryptor(password);
    }

    /**
     * AES-GCM with the given key (16, 24 or 32 bytes): Base64 of a random 12-byte IV followed by the
     * ciphertext and its tag.
     */
    public static TextEncryptor aesGcm(byte[] key) {
        // The key length is not checked here; a length AES rejects fails at cipher.init inside
        // encrypt or decrypt.
        return new AesGcmEncryptor(new SecretKeySpec(key, "AES"));
    }

    static final class AesGcmEncryptor implements TextEncryptor {

        /**
         * decrypt takes exactly this many leading bytes as the IV, so encrypt and decrypt must
         * agree on it.
         */
        private static final int IV_LENGTH = 12;
        private static final SecureRandom RANDOM = new SecureRandom();

        private final SecretKeySpec key;

        AesGcmEncryptor(SecretKeySpec key) {
            this.key = key;
        }

        @Override
        public String encrypt(String text) {
            if (text == null) {
                return null;
            }
            try {
                // A fresh IV per call makes equal texts encrypt differently each time.
                byte[] iv = new byte[IV_LENGTH];
                RANDOM.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 128 is the tag length in bits and must match the value decrypt passes.
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
                // Layout is IV then ciphertext plus tag: a 5-byte text gives 5 + 16 tag bytes,
                // plus 12 IV bytes, 33 in all, which is 44 Base64 characters.
                byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
                System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
                return Base64.getEncoder().encodeToString(out);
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
                // Invalid Base64, or input shorter than the 12-byte IV, raises
                // IllegalArgumentException, which the catch below turns into the decrypt error.
                byte[] in = Base64.getDecoder().decode(encryptedText);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
                // doFinal checks the tag, so a wrong key or altered bytes raise
                // AEADBadTagException instead of returning garbage text.
                return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new IllegalArgumentException("cannot decrypt the value with the key", e);
            }
        }
    }

    static final class AesHexEncryptor implements TextEncryptor {

        private final SecretKeySpec key;

        AesHexEncryptor(String password) {
            if (password == null) {
                this.key = null;
                return;
            }
            try {
                // SHA-256 yields 32 bytes; keeping the first 16 gives an AES-128 key.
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
            requireKey();
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // PKCS5 padding fills whole 16-byte blocks: "abc" becomes 16 bytes, that is 32 hex
                // characters, and a 16-byte text becomes 32 bytes, 64 characters.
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
            requireKey();
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                // Odd-length or non-hex input raises DecoderException before the cipher runs.
                return new String(cipher.doFinal(Hex.decodeHex(encryptedText)), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | DecoderException e) {
                throw new IllegalArgumentException("cannot decrypt the value with the legacy key", e);
            }
        }

        /**
         * Runs before the cipher is touched, so a missing password fails with a message naming
         * both settings instead of a generic key error.
         */
        private void requireKey() {
            if (key == null) {
                throw new IllegalStateException("no legacy password is set: system property "
                        + LEGACY_PASSWORD_PROPERTY + " or environment variable OCP_LEGACY_ENCRYPT_PASSWORD");
            }
        }
    }
}
