// Part of the stand-in server for the driver's tests: the ANO security exchanges (Kerberos and the SSPI stand-in's NTLM).
package com.alnoro.standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/**
 * One connection's ANO state. Kerberos: the client's AP-REQ is accepted through JGSS with the
 * service principal's keytab, and the user is the client principal's name (realm stripped,
 * upper-case). NTLM: the stand-in's own rule, shared with stubs/sspi/alnorosspi.c: the server's
 * challenge token is "NTLMSSP\0", type 2 (4 bytes LE), 8 random bytes; the client's authenticate
 * token is "NTLMSSP\0", type 3, 8 response bytes, the user name (UTF-8); the response is the
 * 64-bit FNV-1a hash of (challenge || user name), big-endian.
 */
final class StandInAno
{
    private static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

    /** The user the exchange authenticated, or null. */
    String user;
    /** NTLM first exchanges seen: the first one asks for another pass. */
    int passes;
    /** NTLM: the triplet pair was not the one accepted, so the answer fails. */
    boolean refused;
    private byte[] challenge;

    /** Accepts the AP-REQ and returns the AP-REP. */
    byte[] acceptKerberos(StandInSettings st, byte[] apReq) throws Exception
    {
        KerberosPrincipal service = new KerberosPrincipal(st.servicePrincipal);
        Subject subject = new Subject();
        subject.getPrincipals().add(service);
        subject.getPrivateCredentials().add(KeyTab.getInstance(service, new File(st.keytab)));
        return Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
            GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
            byte[] apRep = context.acceptSecContext(apReq, 0, apReq.length);
            if (!context.isEstablished())
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            String name = context.getSrcName().toString();
            int at = name.indexOf('@');
            user = (at < 0 ? name : name.substring(0, at)).toUpperCase(Locale.ROOT);
            context.dispose();
            return apRep == null ? new byte[0] : apRep;
        });
    }

    /** The NTLM token type (1 negotiate, 3 authenticate), or 0 when it is not one. */
    static int ntlmType(byte[] token)
    {
        return token.length >= 12 && Arrays.equals(Arrays.copyOf(token, 8), SIGNATURE) ? token[8] : 0;
    }

    byte[] ntlmChallenge()
    {
        challenge = new byte[8];
        new SecureRandom().nextBytes(challenge);
        byte[] token = Arrays.copyOf(SIGNATURE, 20);
        token[8] = 2;
        System.arraycopy(challenge, 0, token, 12, 8);
        return token;
    }

    /** Checks the authenticate token against the challenge; the user is set when it passes. */
    boolean ntlmAuthenticate(byte[] token)
    {
        if (challenge == null || token.length < 20 || ntlmType(token) != 3)
            return false;
        byte[] name = Arrays.copyOfRange(token, 20, token.length);
        long h = 0xcbf29ce484222325L;
        for (byte b : challenge)
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        for (byte b : name)
            h = (h ^ (b & 0xff)) * 0x100000001b3L;
        for (int i = 0; i < 8; i++) {
            if (token[12 + i] != (byte) (h >>> (56 - 8 * i)))
                return false;
        }
        challenge = null;
        user = new String(name, StandardCharsets.UTF_8).toUpperCase(Locale.ROOT);
        return true;
    }
}
