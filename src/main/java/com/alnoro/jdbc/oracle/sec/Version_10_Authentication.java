/*
 * Recovers a session key and encrypts a password for login, with the cryptography done by static
 * methods of Version_10_AuthenticationHelper. getSessionKey decrypts the encrypted session key
 * using a key derived from the user name, the password and the charset flag fixed at construction.
 * getEPasswd then encrypts a padded password with a session key.
 */
package com.alnoro.jdbc.oracle.sec;

final public class Version_10_Authentication {
    private Version_10_AuthenticationHelper helper;

    private boolean isMultiByteCharset;

    private static String footprint = "$Revision:   1.0.1.1  $";

    public Version_10_Authentication(boolean isMultiByteCharset) {
        this.isMultiByteCharset = isMultiByteCharset;

        helper = new Version_10_AuthenticationHelper();
    }

    public final byte[] getSessionKey(String userName, String password,
            byte[] encryptedSessionKey) {
        // The key made from user, password and charset flag decrypts encryptedSessionKey.
        return Version_10_AuthenticationHelper.decryptSessionKey(helper.passwordHashKey(userName, password,
                isMultiByteCharset), encryptedSessionKey);
    }

    public final byte[] getEPasswd(byte[] sessionKey, byte[] paddedPassword) {
        return Version_10_AuthenticationHelper.encryptPassword(sessionKey, paddedPassword);
    }

}
