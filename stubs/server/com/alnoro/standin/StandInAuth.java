// Part of the stand-in server for the driver's tests: the password check of the login protocols 8, 10 and 11.
package com.alnoro.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server's password check: builds the AUTH_SESSKEY / AUTH_VFR_DATA values of the first
 * OAUTHENTICATE reply and checks the client's AUTH_PASSWORD (and AUTH_SESSKEY) of the second.
 * Forms:
 *  - protocol 8: 8-byte random session key, DES-encrypted under the DES password hash;
 *    the password comes back DES-CBC encrypted under the session key.
 *  - protocol 10 without verifier: 16-byte random session key, AES-128-CBC encrypted under the hash
 *    plus 8 zero bytes; the password comes back AES-128-CTR encrypted under the session key.
 *    In both, AUTH_PASSWORD is hex of the cipher text plus one digit giving the zero padding count.
 *  - verifier (protocol 10 with a verifier setting, or 11): verifier key 2361 = hash plus 8 zero bytes
 *    (AES-128), 6949 = SHA-1(password + salt) plus 4 zero bytes (AES-192). The server key (32 / 48
 *    random bytes) and the client's key travel AES-CBC encrypted under the verifier key; the password
 *    comes as AES-CBC under (server key XOR client key, first 16 / 24 bytes) of 16 random bytes plus
 *    the password zero-padded to 16.
 * Every value is upper-case hex text; AES and DES use CBC with IV 0 and no padding unless said.
 */
public final class StandInAuth
{

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final int FORM_8 = 8;
    private static final int FORM_10 = 10;
    private static final int FORM_VERIFIER = 11;

    public static final class Challenge
    {
        public byte[] sessKeyValue;
        public byte[] vfrData;      // null when none
        public int verifierType;    // 0 when none

        private int form;
        private String password;
        private byte[] sessionKey;  // forms 8 and 10: the random session key; verifier form: the server key
        private byte[] verifierKey; // verifier form only
    }

    private StandInAuth()
    {
    }

    public static Challenge challenge(int protocol, int verifierSetting, String user, String password)
    {
        Challenge c = new Challenge();
        c.password = password;
        try {
            if (protocol == 8) {
                c.form = FORM_8;
                c.sessionKey = random(8);
                c.sessKeyValue = hex(crypt("DES/CBC/NoPadding", "DES", true, desHash(user, password), c.sessionKey));
            } else if (protocol == 10 && verifierSetting == 0) {
                c.form = FORM_10;
                c.sessionKey = random(16);
                c.sessKeyValue = hex(crypt("AES/CBC/NoPadding", "AES", true,
                        Arrays.copyOf(desHash(user, password), 16), c.sessionKey));
            } else {
                c.form = FORM_VERIFIER;
                c.verifierType = verifierSetting == 0 ? 2361 : verifierSetting;
                byte[] salt = random(10);
                c.vfrData = hex(salt);
                if (c.verifierType == 2361) {
                    c.verifierKey = Arrays.copyOf(desHash(user, password), 16);
                    c.sessionKey = random(32);
                } else {
                    MessageDigest sha = MessageDigest.getInstance("SHA-1");
                    sha.update(password.getBytes(StandardCharsets.UTF_8));
                    sha.update(salt);
                    c.verifierKey = Arrays.copyOf(sha.digest(), 24);
                    c.sessionKey = random(48);
                }
                c.sessKeyValue = hex(crypt("AES/CBC/NoPadding", "AES", true, c.verifierKey, c.sessionKey));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return c;
    }

    /** True when the client's password equals the stored one (case-sensitive). */
    public static boolean verify(Challenge c, byte[] authPassword, byte[] authSessKey)
    {
        String pw;
        if (c.form == FORM_VERIFIER) {
            pw = verifierPassword(c, authPassword, authSessKey);
        } else {
            pw = newPassword(c, authPassword);
        }
        return pw != null && pw.equals(c.password);
    }

    /** Decrypts AUTH_NEWPASSWORD (protocols 8 and 10 without verifier); null if it can't. */
    public static String newPassword(Challenge c, byte[] authNewPassword)
    {
        if (c.form == FORM_VERIFIER || authNewPassword == null || authNewPassword.length < 1
                || authNewPassword.length % 2 != 1) {
            return null;
        }
        try {
            int padding = Character.digit(authNewPassword[authNewPassword.length - 1], 16);
            byte[] cipherText = unhex(authNewPassword, authNewPassword.length - 1);
            byte[] plain = c.form == FORM_8
                    ? crypt("DES/CBC/NoPadding", "DES", false, c.sessionKey, cipherText)
                    : crypt("AES/CTR/NoPadding", "AES", false, c.sessionKey, cipherText);
            if (padding < 0 || padding > plain.length) {
                return null;
            }
            return new String(plain, 0, plain.length - padding, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String verifierPassword(Challenge c, byte[] authPassword, byte[] authSessKey)
    {
        if (authPassword == null || authSessKey == null) {
            return null;
        }
        try {
            int keyLength = c.verifierType == 2361 ? 16 : 24;
            byte[] clientKey = crypt("AES/CBC/NoPadding", "AES", false, c.verifierKey,
                    unhex(authSessKey, c.sessionKey.length * 2));
            byte[] combined = new byte[keyLength];
            for (int i = 0; i < keyLength; i++) {
                combined[i] = (byte) (c.sessionKey[i] ^ clientKey[i]);
            }
            byte[] plain = crypt("AES/CBC/NoPadding", "AES", false, combined, unhex(authPassword, 64));
            int end = plain.length;
            while (end > 16 && plain[end - 1] == 0) {
                end--;
            }
            return new String(plain, 16, end - 16, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The 8-byte DES password hash (same as the driver's, written again here). */
    private static byte[] desHash(String user, String password) throws Exception
    {
        String text = (user + password).toUpperCase();
        byte[] in = new byte[(text.length() * 2 + 7) / 8 * 8];
        for (int i = 0; i < text.length(); i++) {
            in[2 * i] = (byte) (text.charAt(i) >> 8);
            in[2 * i + 1] = (byte) text.charAt(i);
        }
        byte[] fixedKey = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        byte[] out = crypt("DES/CBC/NoPadding", "DES", true, fixedKey, in);
        byte[] key2 = Arrays.copyOfRange(out, out.length - 8, out.length);
        out = crypt("DES/CBC/NoPadding", "DES", true, key2, in);
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    private static byte[] crypt(String transformation, String algorithm, boolean encrypt, byte[] key, byte[] data)
            throws Exception
    {
        Cipher cipher = Cipher.getInstance(transformation);
        int blockSize = algorithm.equals("DES") ? 8 : 16;
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm),
                new IvParameterSpec(new byte[blockSize]));
        return cipher.doFinal(data);
    }

    private static byte[] random(int n)
    {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] hex(byte[] b)
    {
        String digits = "0123456789ABCDEF";
        byte[] out = new byte[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = (byte) digits.charAt((b[i] >> 4) & 0x0F);
            out[2 * i + 1] = (byte) digits.charAt(b[i] & 0x0F);
        }
        return out;
    }

    /** Decodes the first hexChars characters of hex text; throws on a bad digit or short input. */
    private static byte[] unhex(byte[] text, int hexChars)
    {
        byte[] out = new byte[hexChars / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text[2 * i], 16);
            int lo = Character.digit(text[2 * i + 1], 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("bad hex");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
