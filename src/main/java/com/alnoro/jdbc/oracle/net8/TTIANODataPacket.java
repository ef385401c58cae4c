package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.jdbc.oraclebase.BaseExceptions;
import com.alnoro.oracleutil.UtilException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The advanced networking option (ANO) exchange that carries the security tokens of Kerberos or
 * NTLM.
 *
 * Request body: kind (1 byte: 1 Kerberos, 2 NTLM), Kerberos step (1 byte, 0 for NTLM), the ANO3
 * and ANO4 triplets (3 x B4 each), B4 token length, CLR token. Reply body: B4 packet type (1 asks
 * for another pass), B4 token length, CLR token.
 *
 * Kerberos runs on the JDK's JGSS after a JAAS login (Krb5LoginModule): with the user id and
 * password for KerberosUIDPassword, otherwise with the JDK's JGSS initiator entry
 * com.sun.security.jgss.krb5.initiate of the configuration named by
 * java.security.auth.login.config, or the ticket cache when there is no such entry. The server is
 * the host-based service oracle@host of the connected host. Step 1 sends the AP-REQ and gets the
 * AP-REP, step 2 checks it (mutual authentication), steps 3 and 4 confirm. For NTLM the
 * connection sets clientSecurityToken itself.
 */
public class TTIANODataPacket extends TTIDataPacket
{
    public static final String LOGIN_ENTRY = "com.sun.security.jgss.krb5.initiate";
    private static final String KRB5_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    public int[] ANO3Triplet = {3, 1, 2};
    public int[] ANO3Triplet2 = {3, 2, 1};
    public int[] ANO3Triplet3 = {3, 0, 0};
    public int[] ANO4Triplet = {4, 1, 2};
    public int[] ANO4Triplet2 = {4, 2, 1};
    public int[] ANO4Triplet3 = {4, 0, 0};
    public int[] ANO4Triplet4 = {4, 3, 3};

    public int kerberosStep = 0;
    public int packetType = 0;
    public byte[] clientSecurityToken;
    public byte[] serverSecurityToken;
    private boolean kerberos = false;
    // The '4' character expansion of a Kerberos exchange, kept as the connection hands it in.
    private int kerberos4b16;
    private BaseExceptions exceptions;
    private Subject subject;
    private GSSContext context;

    public TTIANODataPacket(int kerberos4b16, BaseExceptions exceptions)
    {
        TTCCode = -34;
        this.kerberos4b16 = kerberos4b16;
        this.exceptions = exceptions;
    }

    public void useKerberosAuthentication()
    {
        kerberos = true;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
        if (kerberos)
            clientSecurityToken = kerberosToken(out.getCommunication());
        out.writeByte((byte) (kerberos ? 1 : 2));
        out.writeByte((byte) (kerberos ? kerberosStep : 0));
        for (int i = 0; i < 3; i++)
            out.writeB4(ANO3Triplet[i]);
        for (int i = 0; i < 3; i++)
            out.writeB4(ANO4Triplet[i]);
        byte[] token = clientSecurityToken == null ? new byte[0] : clientSecurityToken;
        out.writeB4(token.length);
        out.writeCLR(token, 0, token.length);
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
        packetType = in.readB4();
        int length = in.readB4();
        serverSecurityToken = in.readCLR(length);
    }

    // The token of the current Kerberos step.
    private byte[] kerberosToken(OracleNet8Communication comm) throws UtilException
    {
        try {
            switch (kerberosStep) {
                case 1:
                    subject = login(comm.implConn);
                    String host = hostOf(comm.socket.getRemoteSocketAddress());
                    return Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
                        GSSManager manager = GSSManager.getInstance();
                        GSSName server = manager.createName("oracle@" + host, GSSName.NT_HOSTBASED_SERVICE);
                        context = manager.createContext(server, new Oid("1.2.840.113554.1.2.2"), null,
                                GSSContext.DEFAULT_LIFETIME);
                        context.requestMutualAuth(true);
                        return context.initSecContext(new byte[0], 0, 0);
                    });
                case 2:
                    byte[] reply = serverSecurityToken == null ? new byte[0] : serverSecurityToken;
                    Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () ->
                            context.initSecContext(reply, 0, reply.length));
                    if (!context.isEstablished())
                        throw new UtilException("The server did not complete the Kerberos authentication");
                    return new byte[0];
                case 4:
                    context.dispose();
                    return new byte[0];
                default:
                    return new byte[0];
            }
        } catch (LoginException e) {
            throw new UtilException(e.getMessage(), e);
        } catch (PrivilegedActionException e) {
            Exception cause = e.getException();
            throw new UtilException(cause.getMessage(), cause);
        } catch (GSSException e) {
            throw new UtilException(e.getMessage(), e);
        }
    }

    private static String hostOf(SocketAddress address)
    {
        return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getHostString() : "localhost";
    }

    // The JAAS login that gives the client's Kerberos ticket.
    private static Subject login(OracleImplConnection conn) throws LoginException
    {
        Configuration config;
        CallbackHandler handler = null;
        if ("KerberosUIDPassword".equalsIgnoreCase(conn.authenticationMethodArg)) {
            String user = conn.connectProps.get("user");
            char[] password = conn.connectProps.get("password").toCharArray();
            config = krb5Configuration(new HashMap<>());
            handler = callbacks -> {
                for (Callback c : callbacks) {
                    if (c instanceof NameCallback)
                        ((NameCallback) c).setName(user);
                    else if (c instanceof PasswordCallback)
                        ((PasswordCallback) c).setPassword(password);
                    else
                        throw new UnsupportedCallbackException(c);
                }
            };
        } else if (System.getProperty("java.security.auth.login.config") != null
                && Configuration.getConfiguration().getAppConfigurationEntry(LOGIN_ENTRY) != null) {
            config = Configuration.getConfiguration();
        } else {
            Map<String, String> options = new HashMap<>();
            options.put("useTicketCache", "true");
            options.put("doNotPrompt", "true");
            config = krb5Configuration(options);
        }
        Subject subject = new Subject();
        new LoginContext(LOGIN_ENTRY, subject, handler, config).login();
        return subject;
    }

    private static Configuration krb5Configuration(Map<String, String> options)
    {
        AppConfigurationEntry[] entries = {new AppConfigurationEntry(KRB5_MODULE,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        return new Configuration()
        {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return entries;
            }
        };
    }
}
