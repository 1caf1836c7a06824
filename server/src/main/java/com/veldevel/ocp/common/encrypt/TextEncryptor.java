package com.veldevel.ocp.common.encrypt;

/** Encrypts and decrypts text. */
public interface TextEncryptor {

    String encrypt(String text);

    String decrypt(String encryptedText);
}
