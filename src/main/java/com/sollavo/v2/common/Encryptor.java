/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, under one fixed key built
 * from KEY on every call. encrypt lets the cipher draw a fresh IV, then Base64-encodes the IV
 * followed by the ciphertext. decrypt reads that same layout back and takes the first block as the
 * IV.
 */
package com.sollavo.v2.common;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {


    /**
     * AES takes only 16, 24 or 32 byte keys, so any other length of KEY's bytes makes cipher.init
     * throw.
     */
    private static Key generateKey() {
        return new SecretKeySpec(KEY.getBytes(), ALGORITHM);
    }

    public static String decrypt(String value) throws Exception {
        Key key = generateKey();
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The value starts with the IV that encrypt drew, one block long.
        byte[] ivAndValue = Base64.decode(value, Base64.DEFAULT);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivAndValue, 0, cipher.getBlockSize()));
        byte[] decryptedByteValue = cipher.doFinal(ivAndValue, cipher.getBlockSize(), ivAndValue.length - cipher.getBlockSize());
        return new String(decryptedByteValue, "utf-8");

    }

    public static String encrypt(String value) throws Exception {
        Key key = generateKey();
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedByteValue = cipher.doFinal(value.getBytes("utf-8"));
        byte[] iv = cipher.getIV();
        // For example, 5 UTF-8 bytes pad to one 16-byte block, so the 16 IV bytes plus 16
        // ciphertext bytes give 32 bytes before Base64.
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + encryptedByteValue.length).put(iv).put(encryptedByteValue).array(), Base64.DEFAULT);

    }

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY = "REPLACE_WITH_KEY";
}
