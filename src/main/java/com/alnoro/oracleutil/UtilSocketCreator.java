/*
 * Opens the plain and TLS sockets the driver talks over, and sets their buffer sizes. getSSLSocket
 * first builds an SSLContext from the properties: trust comes from VALIDATESERVERCERTIFICATE or
 * TRUSTSTORE, and client keys come from KEYSTORE. It then connects through getSocket, layers TLS
 * over that socket, completes the handshake and, when HOSTNAMEINCERTIFICATE is set, matches it
 * against the server certificate. Every failure becomes a UtilException, and any socket already
 * opened is closed first; no state is kept between calls.
 */
package com.alnoro.oracleutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Opens the sockets the driver talks over. Property names are upper-case (TRUSTSTORE, ...), as
 * the connection's properties store them.
 */
public class UtilSocketCreator
{
    /**
     * Opens a plain TCP socket.
     */
    public static Socket getSocket(String host, int port, Properties props) throws UtilException
    {
        // The socket is made before connecting so the catch below can close it when connect fails.
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException also covers InetSocketAddress rejecting a port outside 0 to 65535.
            closeQuietly(socket);
            throw new UtilException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }

    /**
     * Opens a TLS client socket over a plain connect and completes the handshake, so that every
     * certificate or host name failure is raised here.
     */
    public static Socket getSSLSocket(String host, int port, Properties props) throws UtilException
    {
        // The context is built before connecting, so a bad key store or trust store fails without
        // opening a connection.
        SSLContext context = createSSLContext(props);
        Socket plain = getSocket(host, port, props);
        SSLSocket ssl = null;
        try
        {
            // autoClose is true, so closing the TLS socket also closes the plain one under it.
            ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
            // Handshaking here makes certificate failures surface now rather than on the first
            // read or write.
            ssl.startHandshake();

            String expected = props.getProperty("HOSTNAMEINCERTIFICATE");
            if (expected != null && !expected.isEmpty())
                checkHostName(ssl, expected);
            return ssl;
        }
        catch (IOException | RuntimeException e)
        {
            // ssl is null only when wrapping failed, and then the plain socket is closed directly;
            // otherwise closing ssl closes plain through autoClose.
            closeQuietly(ssl != null ? ssl : plain);
            throw new UtilException("SSL handshake with " + host + ":" + port + " failed: " + e.getMessage(), e);
        }
        catch (UtilException e)
        {
            // Only checkHostName throws UtilException in this try, and it runs after the
            // handshake, so ssl is set here.
            closeQuietly(ssl);
            throw e;
        }
    }

    /**
     * Sets the send and receive buffer sizes to defaultSize (a size of 0 or less leaves the
     * system's size). Failures are ignored.
     */
    public static void applySocketBufferSizeOptions(Socket s, Properties props, int defaultSize, int unused)
    {
        try
        {
            // For example, a defaultSize of 32768 sets both buffers to 32768, while 0 keeps the
            // system's sizes.
            if (defaultSize > 0)
            {
                s.setSendBufferSize(defaultSize);
                s.setReceiveBufferSize(defaultSize);
            }
        }
        catch (Exception e)
        {
            // ignored
        }
    }

    private static SSLContext createSSLContext(Properties props) throws UtilException
    {
        try
        {
            TrustManager[] trustManagers = null;
            String validate = props.getProperty("VALIDATESERVERCERTIFICATE");
            String trustStore = props.getProperty("TRUSTSTORE");
            // VALIDATESERVERCERTIFICATE takes precedence over TRUSTSTORE and is compared trimmed
            // and case-insensitively, so " FALSE " also selects the accept-all manager; with
            // neither set, trustManagers stays null.
            if (validate != null && validate.trim().equalsIgnoreCase("false"))
            {
                trustManagers = new TrustManager[] { new TrustAllManager() };
            }
            else if (trustStore != null && !trustStore.isEmpty())
            {
                KeyStore ks = loadKeyStore(trustStore, props.getProperty("TRUSTSTOREPASSWORD"));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                trustManagers = tmf.getTrustManagers();
            }

            KeyManager[] keyManagers = null;
            String keyStore = props.getProperty("KEYSTORE");
            if (keyStore != null && !keyStore.isEmpty())
            {
                String storePassword = props.getProperty("KEYSTOREPASSWORD");
                String keyPassword = props.getProperty("KEYPASSWORD");
                // A missing KEYPASSWORD falls back to KEYSTOREPASSWORD; when both are missing, the
                // keys are read with an empty password.
                if (keyPassword == null)
                    keyPassword = storePassword;
                KeyStore ks = loadKeyStore(keyStore, storePassword);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, keyPassword != null ? keyPassword.toCharArray() : new char[0]);
                keyManagers = kmf.getKeyManagers();
            }

            SSLContext context = SSLContext.getInstance("TLS");
            // Null manager arrays make the installed providers supply their default managers, and
            // a null SecureRandom uses the default source.
            context.init(keyManagers, trustManagers, null);
            return context;
        }
        catch (UtilException e)
        {
            // Rethrown unchanged so a key store failure is not wrapped a second time by the catch
            // below.
            throw e;
        }
        catch (Exception e)
        {
            throw new UtilException("Cannot set up SSL: " + e.getMessage(), e);
        }
    }

    /**
     * Loads a key store file of the default type, which also reads JKS files.
     */
    private static KeyStore loadKeyStore(String path, String password) throws UtilException
    {
        try (InputStream in = new FileInputStream(path))
        {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // With a null password the store is still loaded, but its integrity is not checked.
            ks.load(in, (password != null) ? password.toCharArray() : null);
            return ks;
        }
        catch (Exception e)
        {
            throw new UtilException("Cannot load key store " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Compares the expected host name, ignoring case, with the server certificate's CN and its
     * DNS and IP address subject alternative names.
     */
    private static void checkHostName(SSLSocket ssl, String expected) throws UtilException
    {
        try
        {
            Certificate[] chain = ssl.getSession().getPeerCertificates();
            // The peer's own certificate comes first in the chain.
            X509Certificate cert = (X509Certificate) chain[0];

            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames != null)
            {
                for (List<?> altName : altNames)
                {
                    // 2 is a DNS name, 7 an IP address (so #SERVERNAME# can be an address).
                    Object type = altName.size() >= 2 ? altName.get(0) : null;
                    // Each entry is a list of the type as an Integer and the value; for example,
                    // an entry of 2 and "DBHOST" matches an expected "dbhost".
                    if ((Integer.valueOf(2).equals(type) || Integer.valueOf(7).equals(type))
                            && expected.equalsIgnoreCase(String.valueOf(altName.get(1))))
                        return;
                }
            }

            // The CN is only consulted when no DNS or IP address alternative name matched.
            LdapName dn = new LdapName(cert.getSubjectX500Principal().getName());
            for (Rdn rdn : dn.getRdns())
            {
                if (rdn.getType().equalsIgnoreCase("CN")
                        && expected.equalsIgnoreCase(String.valueOf(rdn.getValue())))
                    return;
            }
        }
        catch (Exception e)
        {
            throw new UtilException("Cannot check the server certificate's host name: " + e.getMessage(), e);
        }
        // Reached when the certificate has no matching alternative name or CN.
        throw new UtilException("The server certificate does not match host name " + expected);
    }

    private static void closeQuietly(Socket s)
    {
        // getSSLSocket passes null when the plain connect succeeded but the TLS socket was never
        // created.
        if (s == null)
            return;
        try
        {
            s.close();
        }
        catch (IOException e)
        {
            // ignored
        }
    }

    /**
     * Accepts every server certificate (validateServerCertificate=false).
     */
    private static class TrustAllManager implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            // An empty array is returned because this manager checks no issuers.
            return new X509Certificate[0];
        }
    }
}
