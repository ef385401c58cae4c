package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oraclebase.BaseConnection;
import com.alnoro.standin.StandInServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import javax.net.ssl.SSLSocket;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SSL to the stand-in's TLS port, and networkTimeout. The keys are made here by
 * the JDK's keytool: the server's (CN=localhost) and an unrelated one for the wrong trust store
 * and the client's certificate.
 */
class SslTest
{
    /**
     * A single password serves every store and key, which is why keytool gets it for both
     * storepass and keypass.
     */
    static final String PASSWORD = "changeit";

    @TempDir
    static Path dir;
    static StandInFixture tls;

    @BeforeAll
    static void makeKeysAndStart() throws Exception
    {
        makeKey("server", "localhost");
        makeKey("other", "otherhost");
        // The fixture starts only after both keys exist, because it loads server.p12 when it
        // starts.
        tls = new StandInFixture(dir.resolve("server.p12"), PASSWORD.toCharArray());
    }

    @AfterAll
    static void stop()
    {
        // tls stays null when key making or the start failed, so stop must not assume it was set.
        if (tls != null)
            tls.close();
    }

    // name.p12 holds the key pair, name-trust.p12 only its certificate.
    static void makeKey(String name, String cn) throws Exception
    {
        String store = dir.resolve(name + ".p12").toString();
        String cert = dir.resolve(name + ".cer").toString();
        keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + cn, "-ext", "SAN=dns:" + cn + ",ip:127.0.0.1",
                "-keystore", store, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", name, "-keystore", store, "-storepass", PASSWORD, "-file", cert);
        // -noprompt keeps keytool from waiting for a confirmation on standard input.
        keytool("-importcert", "-noprompt", "-alias", name, "-file", cert,
                "-keystore", dir.resolve(name + "-trust.p12").toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    static void keytool(String... args) throws Exception
    {
        String[] command = new String[args.length + 1];
        // Uses the keytool of the JDK that runs the tests, found under java.home, rather than one
        // found on the PATH.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The merged output is read to its end before waitFor, so the process cannot stall on a
        // full pipe; the output becomes the failure message when the exit code is not 0.
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), output);
    }

    // Connects as scott to the TLS port at host, with the name=value pairs given.
    static Connection connect(String host, String... pairs) throws SQLException
    {
        // A null host gives a URL with no address, so the server must then come from properties
        // such as TNSNamesFile and TNSServerName.
        String url = host == null ? "jdbc:alnoro:oracle:"
                : "jdbc:alnoro:oracle://" + host + ":" + tls.server.getPort() + ";SID=ORCL";
        return StandInFixture.connectTo(url, "scott", "TIGER", pairs);
    }

    static Socket socket(Connection c) throws SQLException
    {
        return c.unwrap(OracleImplConnection.class).getQueryTimeoutSocket();
    }

    static void assertRefused(String host, String... pairs)
    {
        // If a connection is wrongly made, it is closed and the assertion fails on the missing
        // exception.
        SQLException e = assertThrows(SQLException.class, () -> connect(host, pairs).close());
        assertEquals("08001", e.getSQLState(), e.getMessage());
    }

    static String trust(String name)
    {
        return dir.resolve(name + "-trust.p12").toString();
    }

    @Test
    void trustStoreDecides() throws Exception
    {
        try (Connection c = connect("127.0.0.1", "encryptionMethod", "SSL",
                "trustStore", trust("server"), "trustStorePassword", PASSWORD)) {
            assertTrue(socket(c) instanceof SSLSocket);
            assertEquals("SCOTT", c.unwrap(OracleImplConnection.class).getUser());
        }
        // A trust store holding only the unrelated certificate is refused, and so is SSL with no
        // trust store given.
        assertRefused("127.0.0.1", "encryptionMethod", "SSL", "trustStore", trust("other"), "trustStorePassword", PASSWORD);
        assertRefused("127.0.0.1", "encryptionMethod", "SSL");
        // With validation turned off, the same server is accepted without any trust store.
        try (Connection c = connect("127.0.0.1", "encryptionMethod", "SSL", "validateServerCertificate", "false")) {
            assertTrue(socket(c) instanceof SSLSocket);
        }
    }

    @Test
    void hostNameInCertificate() throws Exception
    {
        String[] ssl = {"encryptionMethod", "SSL", "trustStore", trust("server"), "trustStorePassword", PASSWORD};
        // The hostNameInCertificate value, not the URL's host, is matched against the certificate:
        // localhost passes on an IP URL and otherhost fails.
        connect("127.0.0.1", concat(ssl, "hostNameInCertificate", "localhost")).close();
        assertRefused("127.0.0.1", concat(ssl, "hostNameInCertificate", "otherhost"));
        // #SERVERNAME# takes the URL's host, here localhost, which matches the DNS SAN.
        connect("localhost", concat(ssl, "hostNameInCertificate", "#SERVERNAME#")).close();
        connect("127.0.0.1", concat(ssl, "hostNameInCertificate", "#SERVERNAME#")).close(); // the IP address SAN
    }

    @Test
    void tcpsAddressInTnsNamesUsesTls() throws Exception
    {
        Path ora = dir.resolve("tnsnames.ora");
        // TCPS in the address turns TLS on without encryptionMethod; the port is the shared TLS
        // fixture's port.
        Files.writeString(ora, "SECURE = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCPS)(HOST = 127.0.0.1)(PORT = "
                + tls.server.getPort() + ")) (CONNECT_DATA = (SID = ORCL)))\n");
        try (Connection c = connect(null, "TNSNamesFile", ora.toString(), "TNSServerName", "SECURE",
                "trustStore", trust("server"), "trustStorePassword", PASSWORD)) {
            assertTrue(socket(c) instanceof SSLSocket);
        }
    }

    // a stand-in that asks for a client certificate and trusts the "other" one
    @Test
    void keyStoreGivesTheClientCertificate() throws Exception
    {
        try (StandInServer server = StandInServer.startTls(Paths.get("example/standin.properties"), 0,
                dir.resolve("server.p12"), PASSWORD.toCharArray(), Paths.get(trust("other")), PASSWORD.toCharArray())) {
            String url = "jdbc:alnoro:oracle://127.0.0.1:" + server.getPort() + ";SID=ORCL";
            // Server validation is off, so only the client's side of the handshake is under test.
            String[] ssl = {"encryptionMethod", "SSL", "validateServerCertificate", "false"};
            StandInFixture.connectTo(url, "scott", "TIGER", concat(ssl, "keyStore", dir.resolve("other.p12").toString(),
                    "keyStorePassword", PASSWORD, "keyPassword", PASSWORD)).close();
            // The same URL without a keyStore offers no client certificate, so the server is
            // expected to refuse the connection.
            assertThrows(SQLException.class, () -> StandInFixture.connectTo(url, "scott", "TIGER", ssl).close());
        }
    }

    @Test
    void networkTimeoutSetsTheReadTimeout() throws Exception
    {
        try (StandInFixture plain = new StandInFixture();
             Connection c = plain.connect("scott", "TIGER", "networkTimeout", "2");
             Connection s = connect("127.0.0.1", "encryptionMethod", "SSL", "validateServerCertificate", "false",
                     "networkTimeout", "2")) {
            // The plain and the TLS connection both get networkTimeout 2, and both must show the
            // same 2005 on the socket's read timeout and in m_networkTimeout.
            for (Connection each : new Connection[] {c, s}) {
                assertEquals(2005, socket(each).getSoTimeout());
                assertEquals(2005, each.unwrap(BaseConnection.class).m_networkTimeout);
            }
        }
    }

    /**
     * Joins a base list with extra pairs into a new array, so a shared base such as ssl stays
     * unchanged.
     */
    static String[] concat(String[] a, String... b)
    {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
