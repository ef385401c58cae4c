package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oraclebase.BaseConnectionProperties;
import com.alnoro.jdbc.oraclebase.BaseExceptions;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Listener answers, TNS names entries, property checks and alternate servers.
 */
class ListenerTest
{
    private static int deadPort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void redirectAndResendAreFollowed() throws Exception
    {
        try (StandInFixture target = new StandInFixture("resend=true");
             StandInFixture listener = new StandInFixture("redirect=127.0.0.1:" + target.server.getPort());
             Connection c = listener.connect()) {
            assertEquals("SCOTT", c.unwrap(OracleImplConnection.class).getUser());
            assertTrue(listener.server.log().contains("CONNECT REDIRECT 127.0.0.1:" + target.server.getPort()));
            assertTrue(target.server.log().contains("CONNECT RESEND"), target.server.log().toString());
        }
    }

    @Test
    void refusalsAreMapped() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture()) {
            SQLException e = assertThrows(SQLException.class,
                    () -> StandInFixture.connectTo("jdbc:alnoro:oracle://127.0.0.1:" + standIn.server.getPort() + ";SID=NOPE", "scott", "TIGER"));
            assertEquals(12505, e.getErrorCode());
            assertTrue(e.getMessage().contains("NOPE"), e.getMessage());
            e = assertThrows(SQLException.class,
                    () -> StandInFixture.connectTo("jdbc:alnoro:oracle://127.0.0.1:" + standIn.server.getPort() + ";serviceName=nosuch.svc", "scott", "TIGER"));
            assertEquals(12514, e.getErrorCode());
            assertTrue(e.getMessage().contains("nosuch.svc"), e.getMessage());
        }
        String[][] cases = {{"12519", "7029"}, {"12526", "7058"}, {"12500", "7027"}};
        for (String[] refusal : cases) {
            try (StandInFixture standIn = new StandInFixture("refuse=" + refusal[0])) {
                SQLException e = assertThrows(SQLException.class, standIn::connect);
                assertEquals(Integer.parseInt(refusal[0]), e.getErrorCode());
                String prefix = new OracleLocalMessages().getMessage(Integer.parseInt(refusal[1]), new String[]{"\u0000"}).split("\u0000")[0];
                assertTrue(e.getMessage().startsWith(prefix), e.getMessage());
            }
        }
    }

    @Test
    void tnsNamesEntryFailsOverPastADeadAddress() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture()) {
            int dead = deadPort();
            Path file = Files.createTempFile("tnsnames", ".ora");
            Files.writeString(file, String.join("\n",
                    "# test entries",
                    "MAIN, MAIN2 =",
                    "  (DESCRIPTION_LIST = (FAILOVER = on) (LOAD_BALANCE = off)",
                    "    (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = 127.0.0.1)(PORT = " + dead + "))",
                    "      (CONNECT_DATA = (SID = ORCL)",
                    "        (FAILOVER_MODE = (TYPE = select)(METHOD = preconnect)(BACKUP = SPARE))))",
                    "    (DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = 127.0.0.1)(PORT = " + standIn.server.getPort() + ")))",
                    "      (CONNECT_DATA = (SERVICE_NAME = orcl.example))))",
                    "SPARE = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = 127.0.0.1)(PORT = " + standIn.server.getPort() + "))",
                    "  (CONNECT_DATA = (SID = ORCL)))",
                    "DEAD = (DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = 127.0.0.1)(PORT = " + dead + "))",
                    "    (ADDRESS = (PROTOCOL = TCP)(HOST = 127.0.0.1)(PORT = " + dead + ")))",
                    "  (CONNECT_DATA = (SID = ORCL)))",
                    ""));
            String url = "jdbc:alnoro:oracle:;TNSNamesFile=" + file + ";TNSServerName=";
            try (Connection c = StandInFixture.connectTo(url + "main2", "scott", "TIGER")) {
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                assertEquals("SCOTT", impl.getUser());
                assertEquals("select", impl.connectProps.get("failoverMode"));
                assertEquals("true", impl.connectProps.get("failoverPreconnect"));
            }

            SQLException e = assertThrows(SQLException.class, () -> StandInFixture.connectTo(url + "DEAD", "scott", "TIGER"));
            assertNotNull(e.getNextException());
            assertEquals(7023, assertThrows(SQLException.class,
                    () -> StandInFixture.connectTo(url + "NOWHERE", "scott", "TIGER")).getErrorCode());
        }
    }

    @Test
    void waysOfNamingTheDatabaseAreChecked() throws Exception
    {
        SQLException e = assertThrows(SQLException.class,
                () -> StandInFixture.connectTo("jdbc:alnoro:oracle://127.0.0.1:1;SID=A;serviceName=B", "scott", "TIGER"));
        assertEquals(7026, e.getErrorCode());
        assertTrue(e.getMessage().contains("SID") && e.getMessage().contains("serviceName"), e.getMessage());
        e = assertThrows(SQLException.class,
                () -> StandInFixture.connectTo("jdbc:alnoro:oracle:;TNSServerName=X", "scott", "TIGER"));
        assertEquals(7025, e.getErrorCode());
        assertTrue(e.getMessage().contains("TNSNamesFile"), e.getMessage());

        // a TNS entry in the primary needs no serverName in the alternate
        OracleImplConnection impl = new OracleImplConnection();
        impl.exceptions = new BaseExceptions(new OracleLocalMessages());
        BaseConnectionProperties primary = new BaseConnectionProperties();
        primary.put("TNSNamesFile", "tnsnames.ora");
        primary.put("TNSServerName", "MAIN");
        BaseConnectionProperties alternate = new BaseConnectionProperties();
        alternate.put("portNumber", "1522");
        impl.mergeAlternateConnectProps(primary, alternate);
        assertEquals("1522", primary.get("portNumber"));
    }

    @Test
    void alternateServerIsTriedWhenThePrimaryIsDown() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture();
             Connection c = StandInFixture.connectTo("jdbc:alnoro:oracle://127.0.0.1:" + deadPort() + ";SID=ORCL", "scott", "TIGER",
                     "alternateServers", "(127.0.0.1:" + standIn.server.getPort() + ";SID=ORCL)")) {
            assertEquals("SCOTT", c.unwrap(OracleImplConnection.class).getUser());
        }
    }
}
