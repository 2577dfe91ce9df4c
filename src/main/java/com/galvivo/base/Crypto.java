/*
 * Hashing and AES helpers that share the caller's choice of CryptoHashType. createHash hex-encodes
 * a MessageDigest, and encryptAES derives its key by running that same digest over the key string.
 */
package com.galvivo.base;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    /**
     * Each name is the MessageDigest algorithm's name.
     */
    public enum CryptoHashType {
        MD5
    }

    /**
     * @return the digest of data, in lower-case hex
     */
    public static String createHash(CryptoHashType type, byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(type.name()).digest(data)) {
            // %02x prints a signed byte as two unsigned hex digits: -1 prints as ff and 10 as 0a,
            // so a 16-byte MD5 digest becomes 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Encrypts data with AES, keyed by the digest of key.
     * @return the cipher text, Base64-encoded with base64Flags
     */
    public static byte[] encryptAES(CryptoHashType type, String key, byte[] data, int base64Flags) throws GeneralSecurityException {
        // MD5 yields 16 bytes, so the SecretKeySpec is a 128-bit AES key; key.getBytes uses the
        // platform's default charset.
        byte[] keyBytes = MessageDigest.getInstance(type.name()).digest(key.getBytes());
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return Base64.encode(cipher.doFinal(data), base64Flags);
    }
}
