package com.alnoro.jdbc.oracle.sec;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The verifier logon (version 11, and version 10 when the server sends verifier data).
 * Verifier key: 2361 - the DES password hash plus 8 zero bytes (AES-128);
 * 6949 - SHA-1(password bytes + salt) plus 4 zero bytes (AES-192).
 * The server sends a random key (32 bytes for 2361, 48 for 6949) encrypted under the verifier key;
 * the client answers with its own random key of that length encrypted the same way, and the
 * password encrypted under the XOR of the two keys (first 16 or 24 bytes). All AES-CBC, IV 0,
 * no padding; every value travels as upper-case hex text.
 */
public class Version_11_Authentication {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * vfrData: the salt as hex text; serverSessionKey: hex text of the server's encrypted key.
     * clientSessionKeyOut (64 or 96 bytes) receives the client's encrypted key as hex;
     * encryptedPasswordOut (64 bytes) receives hex of AES-CBC(combined key, 16 random bytes +
     * pwBytes zero-padded to 16). Passwords of up to 16 bytes fit.
     */
    public static void generateOAuthResponse(int verifierType, byte[] vfrData, String user, String pw,
            byte[] pwBytes, byte[] serverSessionKey, byte[] clientSessionKeyOut,
            byte[] encryptedPasswordOut) throws Exception {
        byte[] verifierKey;
        int keyLength;
        int sessionKeyLength;
        if (verifierType == 2361) {
            keyLength = 16;
            sessionKeyLength = 32;
            verifierKey = new byte[16];
            System.arraycopy(new Version_8_Authentication().encryptUidPwd(user, pw, false), 0, verifierKey, 0, 8);
        } else {
            keyLength = 24;
            sessionKeyLength = 48;
            byte[] salt = Version_8_Authentication.hexToBytes(vfrData, vfrData.length);
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(pwBytes);
            sha.update(salt);
            verifierKey = new byte[24];
            System.arraycopy(sha.digest(), 0, verifierKey, 0, 20);
        }

        // the server's key, and a random client key of the same length
        byte[] serverKey = aesCbc(Cipher.DECRYPT_MODE, verifierKey,
                Version_8_Authentication.hexToBytes(serverSessionKey, sessionKeyLength * 2));
        byte[] clientKey = new byte[sessionKeyLength];
        RANDOM.nextBytes(clientKey);
        Version_8_Authentication.bytesToHex(aesCbc(Cipher.ENCRYPT_MODE, verifierKey, clientKey),
                clientSessionKeyOut);

        // combined key: server key XOR client key, first keyLength bytes
        byte[] combined = new byte[keyLength];
        for (int i = 0; i < keyLength; i++) {
            combined[i] = (byte) (serverKey[i] ^ clientKey[i]);
        }

        // 16 random bytes, then the password zero-padded to 16
        if (pwBytes.length > 16) {
            throw new Exception("password longer than 16 bytes");
        }
        byte[] plain = new byte[32];
        RANDOM.nextBytes(plain);
        java.util.Arrays.fill(plain, 16, 32, (byte) 0);
        System.arraycopy(pwBytes, 0, plain, 16, pwBytes.length);
        Version_8_Authentication.bytesToHex(aesCbc(Cipher.ENCRYPT_MODE, combined, plain),
                encryptedPasswordOut);
    }

    private static byte[] aesCbc(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }
}
