/*
 * Runs one Kerby KDC for the whole class and checks that the driver's Kerberos and NTLM logins
 * against StandInFixture servers end up connected as the expected user. startKdc must run before
 * any test. It creates the realm, exports keytabs for the client and the service, and points the
 * JVM's Kerberos and JAAS system properties at files in the temporary directory. kerberosSettings
 * carries the service keytab, the service principal and the user list into each fixture. The
 * fixture's server log is then read back to check which exchanges took place and how often.
 */
package com.alnoro.jdbc.oracle;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import javax.security.auth.login.LoginException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Kerberos against a Kerby KDC, and NTLM through the SSPI stand-in (target/libalnorosspi.so).
 */
class AuthenticationTest
{
    /**
     * Static, so one directory is shared by the whole class and is ready before startKdc; it holds
     * the keytabs and the configuration files written below.
     */
    @TempDir
    static Path dir;
    static SimpleKdcServer kdc;
    static String kerberosSettings;

    @BeforeAll
    static void startKdc() throws Exception
    {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the KDC can
        // bind that number.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcTcpPort(port);
        // With UDP off the KDC listens on TCP only, and udp_preference_limit = 1 in krb5.conf
        // makes the Java Kerberos client use TCP to match.
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        // The client principal gets both a password and a keytab: KerberosUIDPassword logins use
        // the password, and the JAAS entry uses the keytab when no user is given.
        kdc.createPrincipal("kuser", "KPASS1");
        kdc.exportPrincipal("kuser", dir.resolve("kuser.keytab").toFile());
        // The service principal is created without a password, so it is reached only through its
        // exported keytab, which kerberosSettings passes to the fixture.
        kdc.createPrincipal("oracle/127.0.0.1");
        kdc.exportPrincipal("oracle/127.0.0.1", dir.resolve("oracle.keytab").toFile());

        Path krb5 = Files.writeString(dir.resolve("krb5.conf"), String.join("\n",
                "[libdefaults]", " default_realm = EXAMPLE.COM", " udp_preference_limit = 1",
                " dns_canonicalize_hostname = false",
                "[realms]", " EXAMPLE.COM = {", "  kdc = 127.0.0.1:" + port, " }", ""));
        // com.sun.security.jgss.krb5.initiate is the JAAS entry JGSS uses for an initiator; it
        // logs in as kuser from its keytab without prompting.
        Path jaas = Files.writeString(dir.resolve("jaas.conf"), "com.sun.security.jgss.krb5.initiate {\n"
                + " com.sun.security.auth.module.Krb5LoginModule required doNotPrompt=true useKeyTab=true"
                + " keyTab=\"" + dir.resolve("kuser.keytab") + "\" principal=\"kuser@EXAMPLE.COM\";\n};\n");
        System.setProperty("java.security.krb5.conf", krb5.toString());
        System.setProperty("java.security.auth.login.config", jaas.toString());
        // Fixture settings, one per line: the service keytab and principal, then the user/password
        // pairs accepted, with KUSER/KPASS1 matching the KDC principal.
        kerberosSettings = "keytab=" + dir.resolve("oracle.keytab") + "\nservicePrincipal=oracle/127.0.0.1@EXAMPLE.COM"
                + "\nusers=SCOTT/TIGER,KUSER/KPASS1";
    }

    @AfterAll
    static void stopKdc() throws Exception
    {
        System.clearProperty("java.security.auth.login.config");
        kdc.stop();
    }

    @Test
    void kerberosConnectsAsTheKerberosUser() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture(kerberosSettings)) {
            // With no user and no password, both "kerberos" and "auto" must take the identity from
            // the JAAS keytab login, which is reported as KUSER.
            for (String method : new String[] {"kerberos", "auto"}) {
                try (Connection c = standIn.connect(null, null, "authenticationMethod", method)) {
                    assertEquals("KUSER", c.unwrap(OracleImplConnection.class).getUser());
                }
            }
            try (Connection c = standIn.connect("kuser", "KPASS1", "authenticationMethod", "KerberosUIDPassword")) {
                assertEquals("KUSER", c.unwrap(OracleImplConnection.class).getUser());
            }
            List<String> log = standIn.server.log();
            // By this point three Kerberos connections have been made, and together they must have
            // logged exactly 12 ANO KERBEROS lines plus an OAUTHENTICATE 118 line for KUSER.
            assertEquals(12, log.stream().filter(l -> l.startsWith("ANO KERBEROS")).count(), log.toString());
            assertTrue(log.contains("OAUTHENTICATE 118 KUSER"), log.toString());
            try (Connection c = standIn.connect("kuser", null, "authenticationMethod", "auto")) {
                assertEquals("KUSER", c.unwrap(OracleImplConnection.class).getUser());
            }

            SQLException e = assertThrows(SQLException.class,
                    () -> standIn.connect("kuser", "WRONG", "authenticationMethod", "KerberosUIDPassword"));
            // Walks the cause chain to the first LoginException; a wrong Kerberos password must
            // surface as one, and its text must also appear in the SQLException message.
            Throwable login = e;
            while (login != null && !(login instanceof LoginException))
                login = login.getCause();
            assertNotNull(login, e.toString());
            assertTrue(e.getMessage().contains(login.getMessage()), e.getMessage());
        }
    }

    @Test
    void abortedKerberosExchangeGives7050() throws Exception
    {
        // With anoAbortKerberos=true set on the fixture, the Kerberos connect must fail with error
        // code 7050.
        try (StandInFixture standIn = new StandInFixture(kerberosSettings, "anoAbortKerberos=true")) {
            assertEquals(7050, assertThrows(SQLException.class,
                    () -> standIn.connect(null, null, "authenticationMethod", "kerberos")).getErrorCode());
        }
    }

    @Test
    void ntlmConnectsAsTheProcessUser() throws Exception
    {
        // loadLibraryPath gets the absolute target directory, where the native library used for
        // NTLM is expected.
        String library = Paths.get("target").toAbsolutePath().toString();
        // The process user name is upper-cased with Locale.ROOT so locale case rules cannot change
        // letters, and it is the identity NTLM must report.
        String user = System.getProperty("user.name").toUpperCase(Locale.ROOT);
        try (StandInFixture standIn = new StandInFixture()) {
            // "ntlm" and "type2" must each connect as the process user.
            for (String method : new String[] {"ntlm", "type2"}) {
                try (Connection c = standIn.connect(null, null, "authenticationMethod", method, "loadLibraryPath", library)) {
                    assertEquals(user, c.unwrap(OracleImplConnection.class).getUser());
                }
            }
            assertTrue(standIn.server.log().contains("ANO NTLM AUTHENTICATE " + user), standIn.server.log().toString());
        }
        // only the fourth triplet pair is accepted: attempts 1 to 3 are refused
        try (StandInFixture standIn = new StandInFixture("anoAccept=4,3,3");
             Connection c = standIn.connect(null, null, "authenticationMethod", "ntlm", "loadLibraryPath", library)) {
            // The list comparison below keeps only "ANO NTLM <digit>..." lines, which drops the
            // AUTHENTICATE line; the last pair, 4,3,3, is the one anoAccept names.
            assertEquals(user, c.unwrap(OracleImplConnection.class).getUser());
            // two passes of each attempt's triplets
            assertEquals(List.of("ANO NTLM 3,1,2 4,1,2 REFUSED", "ANO NTLM 3,1,2 4,1,2 REFUSED", "ANO NTLM 3,2,1 4,2,1 REFUSED",
                    "ANO NTLM 3,2,1 4,2,1 REFUSED", "ANO NTLM 3,2,1 4,0,0 REFUSED", "ANO NTLM 3,2,1 4,0,0 REFUSED",
                    "ANO NTLM 3,0,0 4,3,3", "ANO NTLM 3,0,0 4,3,3"),
                    standIn.server.log().stream().filter(l -> l.matches("ANO NTLM \\d.*")).collect(Collectors.toList()));
        }
        // no triplet pair accepted: the last attempt ends in the server's refusal
        try (StandInFixture standIn = new StandInFixture("anoAccept=4,9,9")) {
            // anoAccept=4,9,9 names a pair that no attempt sends, as the log list above shows, so
            // the ORA-01017 text must reach the exception.
            SQLException e = assertThrows(SQLException.class,
                    () -> standIn.connect(null, null, "authenticationMethod", "ntlm", "loadLibraryPath", library));
            assertTrue(e.getMessage().contains("ORA-01017"), e.getMessage());
        }
    }
}
