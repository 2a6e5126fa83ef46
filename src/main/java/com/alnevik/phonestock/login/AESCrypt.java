/*
 * Encrypts and decrypts UTF-8 text with AES, using key material built by hashing the key string.
 * Each call makes its own Cipher, so the instance holds nothing but the key.
 */
package com.alnevik.phonestock.login;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding 加解密：密钥是密钥字符串 UTF-8 字节的 MD5，密文为不换行的 Base64
 */
public class AESCrypt {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private final SecretKeySpec key;

    public AESCrypt(String key) throws Exception {
        // An MD5 digest is always 16 bytes, so every key string gives an AES-128 key.
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        this.key = new SecretKeySpec(digest, "AES");
    }

    public String encrypt(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decrypt(String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // If the padding does not check out after decryption, doFinal throws and the exception
        // reaches the caller.
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
    }
}
