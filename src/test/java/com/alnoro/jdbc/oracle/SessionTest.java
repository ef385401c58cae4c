package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oraclebase.BaseConnection;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Transactions, savepoints, isolation, reauthentication, client information and
 * cursors, each through a connection from DriverManager.
 */
class SessionTest
{
    // the log lines written since the given position
    private static List<String> since(StandInFixture standIn, int from)
    {
        // Slices the log from index from to its end; a from larger than the size makes subList
        // throw IndexOutOfBoundsException.
        List<String> log = standIn.server.log();
        return log.subList(from, log.size());
    }

    @Test
    void transactionsReachTheServer() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture(); Connection c = standIn.connect()) {
            c.setAutoCommit(false);
            // The mark is taken after setAutoCommit(false), so the slice starts with the explicit
            // commit.
            int mark = standIn.server.log().size();
            c.commit();
            c.rollback();
            c.setAutoCommit(true);
            // setAutoCommit(true) is expected to send its own OCOMMIT, which is why the slice
            // holds three entries in this order.
            assertEquals(List.of("OCOMMIT", "OROLLBACK", "OCOMMIT"), since(standIn, mark));
        }
    }

    @Test
    void savepoints() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture(); Connection c = standIn.connect()) {
            c.setAutoCommit(false);
            Savepoint named = c.setSavepoint("BEFORE");
            Savepoint unnamed = c.setSavepoint();
            // The driver picks the unnamed savepoint's name, so only the rollback to the named one
            // is checked by its exact text.
            c.rollback(unnamed);
            c.rollback(named);
            c.releaseSavepoint(named);
            // The whole log is the failure message, so a failing run shows every call that was
            // made.
            assertTrue(standIn.server.log().contains("OALL8 ROLLBACK TO SAVEPOINT BEFORE"), standIn.server.log().toString());

            c.rollback();
            // The full rollback above has already ended the transaction, so rolling back to named
            // must fail with a message that carries ORA-01086.
            SQLException e = assertThrows(SQLException.class, () -> c.rollback(named));
            assertTrue(e.getMessage().contains("ORA-01086"), e.getMessage());
        }
    }

    @Test
    void isolationLevels() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture(); Connection c = standIn.connect()) {
            c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            // The level is remembered as well as sent as an alter session statement.
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
            c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            assertTrue(standIn.server.log().contains("OALL8 alter session set isolation_level = serializable"));
            assertTrue(standIn.server.log().contains("OALL8 alter session set isolation_level = read committed"));

            SQLException e = assertThrows(SQLException.class,
                    () -> c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ));
            assertEquals(7009, e.getErrorCode());
            assertEquals("HY024", e.getSQLState());
        }
    }

    @Test
    void reauthentication() throws Exception
    {
        // Logs in as system so there is a login user to switch away from and return to.
        try (StandInFixture standIn = new StandInFixture(); Connection c = standIn.connect("system", "MANAGER")) {
            BaseConnection base = c.unwrap(BaseConnection.class);
            assertTrue(base.supportsReauthentication());
            base.setCurrentUser("scott");
            // The name is given in lower case and read back upper-cased.
            assertEquals("SCOTT", base.getCurrentUser());

            SQLException e = assertThrows(SQLException.class, () -> base.setCurrentUser("nobody"));
            assertEquals(1017, e.getErrorCode());
            // After the failed switch the current user is SYSTEM, the login user, and not SCOTT,
            // who was current before the attempt.
            assertEquals("SYSTEM", base.getCurrentUser());

            base.setCurrentUser("scott");
            base.resetUser();
            assertEquals("SYSTEM", base.getCurrentUser());
            // The commit shows the session still works after the user changes.
            c.commit();
        }
    }

    @Test
    void clientInformationIsCutAndQuoted() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture(); Connection c = standIn.connect()) {
            // The value is 70 characters long with a quote at index 1, so the 64-character cut
            // keeps the quote.
            String name = "O'Brien" + "x".repeat(63);
            c.setClientInfo("ApplicationName", name);
            String cut = name.substring(0, 64);
            assertEquals(cut, c.getClientInfo("ApplicationName"));
            // In the logged PL/SQL literal the quote is doubled, while getClientInfo returns the
            // cut value with a single quote.
            assertTrue(standIn.server.log().contains(
                    "OALL8 begin dbms_session.set_identifier('" + cut.replace("'", "''") + "'); end;"));

            c.setClientInfo("ClientAccountingInfo", "dept 7");
            assertTrue(standIn.server.log().contains("OALL8 begin dbms_application_info.set_client_info('dept 7'); end;"));
        }
    }

    @Test
    void statementsReuseCachedCursorsAndCloseFreesThem() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture()) {
            // Not in try-with-resources, because the test closes c itself and then reconnects.
            Connection c = standIn.connect();
            int mark = standIn.server.log().size();
            c.setClientInfo("ApplicationName", "one");
            c.setClientInfo("ApplicationName", "two");
            List<String> calls = since(standIn, mark);
            // Two ApplicationName calls open only one cursor between them, so the second call
            // reuses the cursor the first one opened.
            assertEquals(1, calls.stream().filter(l -> l.startsWith("OOPEN")).count(), calls.toString());
            // The line is "OOPEN " followed by the cursor number, so substring(6) leaves just the
            // number.
            String cursor = calls.stream().filter(l -> l.startsWith("OOPEN")).findFirst().get().substring(6);

            c.close();
            calls = since(standIn, mark);
            assertTrue(calls.contains("OCLOSE " + cursor), calls.toString());
            // Closing frees the cached cursor with OCLOSE, and OLOGOFF must be the last call.
            assertEquals("OLOGOFF", calls.get(calls.size() - 1));
            assertTrue(c.isClosed());

            // a session the server has ended: logoff fails, the socket is closed all the same
            c = standIn.connect();
            // impl is taken before the server stops, so the socket can still be inspected after
            // c.close().
            OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
            standIn.server.close();
            c.close();
            assertTrue(impl.comm.socket.isClosed());
        }
    }
}
