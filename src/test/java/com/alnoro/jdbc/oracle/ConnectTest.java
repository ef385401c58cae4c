/*
 * Checks connection setup against StandInFixture servers: which password protocol and wire version
 * are used, how negotiation packets are read, how refusals and bad properties map to error codes,
 * password changes, and the SYSDBA login mode. Each test builds its own fixture and closes it with
 * try-with-resources. Most tests read results back through OracleImplConnection fields or the
 * fixture's server log. The driver's advertised properties and the version 8 DES password hash are
 * checked without any server.
 */
package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oracle.sec.Version_8_Authentication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Connecting with user id and password, changing the password, and closing.
 */
class ConnectTest
{
    // verifier setting, protocol offered, wireProtocolVersion property (- for none), protocol used,
    // the way the database is named
    @ParameterizedTest
    @CsvSource({"none,10,-,10,SID=ORCL", "none,11,8,8,serviceName=orcl.example", "2361,10,-,10,databaseName=ORCL",
            "2361,11,-,11,SID=ORCL", "6949,11,-,11,serviceName=orcl.example", "6949,11,10,10,databaseName=ORCL"})
    void connectsUnderEachPasswordProtocol(String verifier, String offered, String property, int used, String naming) throws Exception
    {
        // A "-" becomes an empty wireProtocolVersion value, and in each such row the offered
        // protocol is the one used; naming is appended after ';' to pick SID, serviceName or
        // databaseName.
        try (StandInFixture standIn = new StandInFixture("verifier=" + verifier, "protocol=" + offered);
             Connection c = StandInFixture.connectTo("jdbc:alnoro:oracle://127.0.0.1:" + standIn.server.getPort() + ";" + naming,
                     "scott", "TIGER", "wireProtocolVersion", property.equals("-") ? "" : property)) {
            OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
            // A set property lowers the protocol: offered 11 with 8 gives 8, and with 10 gives 10.
            assertEquals(used, impl.m_wireProtocolVersion);
            assertEquals("SCOTT", impl.getUser());
            // Whichever key names the database, getDatabaseName returns its value, so
            // "serviceName=orcl.example" gives "orcl.example".
            assertEquals(naming.substring(naming.indexOf('=') + 1), impl.getDatabaseName());
            assertEquals("11.2.0.1.0", impl.oracleServerVersionString);
            // The numeric form packs the string's parts as 11, 02, 00, 01, 00, giving 1102000100.
            assertEquals(1102000100L, impl.oracleServerVersion);
        }
    }

    // An ANO packet ahead of the PRO answer, and an FDO whose length has a low byte of 128 or more
    @ParameterizedTest
    @CsvSource({"anoBeforePro=true", "fdoLength=200"})
    void protocolNegotiationIsRead(String setting) throws Exception
    {
        // fdoLength=200 has the low byte 0xC8, which is 128 or more and so is negative if read as
        // a signed byte.
        try (StandInFixture standIn = new StandInFixture(setting);
             Connection c = standIn.connect()) {
            OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
            assertEquals("SCOTT", impl.getUser());
            // Whichever packet arrangement the fixture used, the login must succeed and the
            // reported national character set must be 2000.
            assertEquals(2000, impl.originalReportedOraNCharset);
        }
    }

    @Test
    void wrongPasswordIsRefusedWithTheServersText() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture()) {
            // LION is not SCOTT's password; the exception must carry both the ORA-01017 text and
            // the numeric code 1017.
            SQLException e = assertThrows(SQLException.class, () -> standIn.connect("scott", "LION"));
            assertTrue(e.getMessage().contains("ORA-01017"), e.getMessage());
            assertEquals(1017, e.getErrorCode());
        }
    }

    @Test
    void connectPropertiesAreChecked() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture()) {
            Properties props = new Properties();
            props.setProperty("user", "scott");
            props.setProperty("password", "TIGER");
            // A URL with no host or database fails with 7012, an unknown serverType with 7020, and
            // UserIdPassword without a password with 7035.
            assertEquals(7012, assertThrows(SQLException.class,
                    () -> DriverManager.getConnection("jdbc:alnoro:oracle:", props)).getErrorCode());
            assertEquals(7020, assertThrows(SQLException.class,
                    () -> standIn.connect("scott", "TIGER", "serverType", "foo")).getErrorCode());
            assertEquals(7035, assertThrows(SQLException.class,
                    () -> standIn.connect("scott", null, "authenticationMethod", "UserIdPassword")).getErrorCode());
        }
    }

    @Test
    void newPasswordChangesThePassword() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture()) {
            // newPassword is applied during a login with the old password; the fixture then stores
            // PUMA for SCOTT and refuses TIGER.
            standIn.connect("scott", "TIGER", "newPassword", "PUMA").close();
            assertEquals("PUMA", standIn.server.password("SCOTT"));
            assertThrows(SQLException.class, () -> standIn.connect("scott", "TIGER"));

            // Setting newPassword to the current password still connects, but warning 7054 must
            // appear somewhere in the chain, which the loop below searches.
            try (Connection c = standIn.connect("scott", "PUMA", "newPassword", "PUMA")) {
                SQLWarning w = c.getWarnings();
                while (w != null && w.getErrorCode() != 7054)
                    w = w.getNextWarning();
                assertNotNull(w);
            }
        }
        // Under wireProtocolVersion=10 the change is carried by protocol 10.
        try (StandInFixture standIn = new StandInFixture("verifier=none", "protocol=10")) {
            // The fixture offers only protocol 10 with no verifier, and its log must show DTY 10
            // for the change; after that the new password works and the old one fails.
            standIn.connect("scott", "TIGER", "newPassword", "PUMA", "wireProtocolVersion", "10").close();
            assertTrue(standIn.server.log().contains("DTY 10"), standIn.server.log().toString());
            standIn.connect("scott", "PUMA").close();
            assertThrows(SQLException.class, () -> standIn.connect("scott", "TIGER"));
            // newPassword combined with kerberos is rejected with error code 7053.
            assertEquals(7053, assertThrows(SQLException.class,
                    () -> standIn.connect("scott", "PUMA", "newPassword", "LYNX", "authenticationMethod", "kerberos"))
                    .getErrorCode());
        }
    }

    @Test
    void sysLoginRoleIsSentAsLoginMode() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture()) {
            // sysdba must set bit 32 in the login mode logged for SYSTEM; other bits may also be
            // set, because only that bit is tested.
            standIn.connect("system", "MANAGER", "sysLoginRole", "sysdba").close();
            assertTrue(standIn.server.log().stream().anyMatch(l -> l.startsWith("OAUTHENTICATE 115 SYSTEM mode=")
                    && (Integer.parseInt(l.substring(l.indexOf('=') + 1)) & 32) != 0), standIn.server.log().toString());
        }
    }

    @Test
    void propertyInfoListsDefaultsAndChoices() throws Exception
    {
        // The properties are requested with an empty Properties object, so the values returned are
        // the driver's defaults: auto for authenticationMethod and 1521 for portNumber.
        Driver driver = DriverManager.getDriver("jdbc:alnoro:oracle://h");
        DriverPropertyInfo[] infos = driver.getPropertyInfo("jdbc:alnoro:oracle://h", new Properties());
        DriverPropertyInfo auth = Arrays.stream(infos).filter(i -> i.name.equals("authenticationMethod")).findFirst().get();
        assertEquals("auto", auth.value);
        assertTrue(Arrays.asList(auth.choices).contains("ntlm"));
        assertEquals("1521", Arrays.stream(infos).filter(i -> i.name.equals("portNumber")).findFirst().get().value);
    }

    @Test
    void desPasswordHash() throws Exception
    {
        // encryptUidPwd with false is checked for two user and password pairs against fixed 8-byte
        // results, shown as 16 upper-case hex digits.
        Version_8_Authentication v8 = new Version_8_Authentication();
        assertEquals("F894844C34402B67", HexFormat.of().withUpperCase().formatHex(v8.encryptUidPwd("SCOTT", "TIGER", false)));
        assertEquals("D4DF7931AB130E37", HexFormat.of().withUpperCase().formatHex(v8.encryptUidPwd("SYSTEM", "MANAGER", false)));
    }
}
