package com.alnoro.jdbc.oracle.sec;

import java.security.GeneralSecurityException;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The version 10 logon: the DES password hash as an AES-128 key, the 16-byte session key the
 * server sends encrypted under it, and the password encrypted under the session key.
 */
public class Version_10_AuthenticationHelper {

    /** The 8-byte DES password hash followed by 8 zero bytes: a 16-byte AES-128 key. */
    public byte[] passwordHashKey(String user, String pw, boolean multiByte) {
        byte[] key = new byte[16];
        try {
            System.arraycopy(new Version_8_Authentication().encryptUidPwd(user, pw, multiByte), 0, key, 0, 8);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return key;
    }

    /**
     * encryptedSessionKey: upper-case hex text (32 characters) of the 16-byte session key
     * AES-128-CBC (IV 0, no padding) encrypted under key. Returns the session key.
     */
    public static byte[] decryptSessionKey(byte[] key, byte[] encryptedSessionKey) {
        return aes("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, key,
                Version_8_Authentication.hexToBytes(encryptedSessionKey, 32));
    }

    /**
     * The password (zero-padded to a multiple of 8 by the caller) encrypted under the session key.
     * The caller's hex holder only has room for as many bytes as it passes in, so this uses AES-128
     * in CTR mode (counter block starting at 0), which keeps the length.
     */
    public static byte[] encryptPassword(byte[] sessionKey, byte[] paddedPassword) {
        return aes("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, sessionKey, paddedPassword);
    }

    private static byte[] aes(String transformation, int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(transformation);
            c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
