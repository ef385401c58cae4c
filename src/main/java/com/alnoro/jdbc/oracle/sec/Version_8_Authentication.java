package com.alnoro.jdbc.oracle.sec;

import java.security.GeneralSecurityException;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The version 8 logon: the DES password hash, the session key the server sends encrypted under
 * that hash, and the DES encryption of the password under the session key.
 */
public class Version_8_Authentication {

    private static final byte[] HASH_KEY = {
        (byte) 0x01, (byte) 0x23, (byte) 0x45, (byte) 0x67,
        (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF
    };

    /**
     * The 8-byte DES hash of user and password: both upper-cased and joined, each character as two
     * bytes (high, low), zero-padded to a multiple of 8. DES-CBC (IV 0) with the fixed key; the last
     * cipher block is the second key; DES-CBC of the same input with it; its last block is the hash.
     * multiByte does not change the result.
     */
    public byte[] encryptUidPwd(String uid, String pw, boolean multiByte) throws SQLException {
        String text = (uid + (pw == null ? "" : pw)).toUpperCase();
        byte[] in = new byte[(text.length() * 2 + 7) / 8 * 8];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            in[2 * i] = (byte) (c >> 8);
            in[2 * i + 1] = (byte) c;
        }
        byte[] key2 = lastBlock(desCbc(Cipher.ENCRYPT_MODE, HASH_KEY, in));
        return lastBlock(desCbc(Cipher.ENCRYPT_MODE, key2, in));
    }

    /**
     * usrpas: the hash; encrkey: upper-case hex text of the 8-byte session key DES-encrypted under
     * the hash. Returns the 8-byte session key.
     */
    public byte[] decryptSessionKey(byte[] usrpas, byte[] encrkey) throws SQLException {
        return desCbc(Cipher.DECRYPT_MODE, usrpas, hexToBytes(encrkey, 16));
    }

    /** DES-CBC (IV 0, no padding) of the zero-padded password under the session key. */
    public byte[] encryptPassword(byte[] sessionKey, byte[] paddedPassword) throws SQLException {
        return desCbc(Cipher.ENCRYPT_MODE, sessionKey, paddedPassword);
    }

    private static byte[] lastBlock(byte[] b) {
        byte[] r = new byte[8];
        System.arraycopy(b, b.length - 8, r, 0, 8);
        return r;
    }

    private static byte[] desCbc(int mode, byte[] key, byte[] data) throws SQLException {
        try {
            Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SQLException(e.toString(), "08001", e);
        }
    }

    /** Decodes the first hexChars characters of hex text (either case). */
    static byte[] hexToBytes(byte[] hex, int hexChars) {
        byte[] r = new byte[hexChars / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) ((Character.digit(hex[2 * i], 16) << 4) | Character.digit(hex[2 * i + 1], 16));
        }
        return r;
    }

    /** Upper-case hex text of b into out, two characters per byte. */
    static void bytesToHex(byte[] b, byte[] out) {
        String digits = "0123456789ABCDEF";
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = (byte) digits.charAt((b[i] >> 4) & 0x0F);
            out[2 * i + 1] = (byte) digits.charAt(b[i] & 0x0F);
        }
    }
}
