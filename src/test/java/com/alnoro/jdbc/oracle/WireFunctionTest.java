package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oracle.net8.OracleDataConsumer;
import com.alnoro.jdbc.oracle.net8.OracleDataProvider;
import com.alnoro.jdbc.oracle.net8.TTIDataPacket;
import com.alnoro.jdbc.oracle.net8.TTIFUNDataPacket;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OALL8;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OCANCEL;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OCOMMIT;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OCOMOFF;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OCOMON;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OJTASTARTEND;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OJTATRAN;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OLOBOPS;
import com.alnoro.jdbc.oracle.net8.TTIFUN_ORPC;

import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.transaction.xa.Xid;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Bulk load finish on commit and rollback, the wire functions that only library callers send, and
 * draining the wire after a break.
 */
class WireFunctionTest
{
    // Sends the messages as one request and reads the reply for the first (a function call).
    private static int call(OracleImplConnection impl, TTIDataPacket... messages) throws SQLException
    {
        // Messages after the first ride in the same request, as a LOB write's data does.
        for (TTIDataPacket m : messages)
            impl.NSPTDAPacket.appendTTISubPacket(m);
        impl.NSPTDAPacket.sendRequest();
        impl.NSPTDAPacket.receiveReply();
        // messages[0] must be a TTIFUNDataPacket or this cast fails; the returned code tells where
        // the reply stopped, for example 14 when a LOB data message comes first.
        return impl.processReply((TTIFUNDataPacket) messages[0]);
    }

    private static void insert(OracleImplConnection impl, short cursor) throws SQLException
    {
        TTIFUN_OALL8 oall8 = new TTIFUN_OALL8(impl);
        oall8.setOptions(32801);
        oall8.setCommandText("insert into EMP values (1)");
        // The caller allocates the cursor, so repeated inserts share it.
        oall8.setCursorID(cursor);
        call(impl, oall8);
        // The server's result is left in gTTIoer; 0 means it reported no error.
        assertEquals(0, impl.gTTIoer.retCode);
    }

    @Test
    void bulkLoadFinishReplacesCommitAndRollback() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture(); Connection c = standIn.connect()) {
            OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
            short cursor = impl.allocateCursor();
            call(impl, new TTIFUN_OCOMON());
            insert(impl, cursor);          // committed at once
            call(impl, new TTIFUN_OCOMOFF());
            insert(impl, cursor);          // pending
            impl.saveBulkLoadObject(new OracleImplDDBulkLoad(impl));
            // With a saved bulk load object, commit and then rollback are expected to finish that
            // load, which shows as an ODPFINISH line, instead of sending OCOMMIT or OROLLBACK.
            c.commit();
            insert(impl, cursor);
            impl.saveBulkLoadObject(new OracleImplDDBulkLoad(impl));
            c.rollback();
            // Each finish uses up the saved object, so none are left.
            assertEquals(0, impl.getNumSavedBulkLoadObjects());
            List<String> log = standIn.server.log();
            assertTrue(log.containsAll(List.of("OCOMON", "OCOMOFF", "ODPFINISH 2 saved 1", "ODPFINISH 1 dropped 1")), log.toString());
            assertFalse(log.contains("OCOMMIT") || log.contains("OROLLBACK"), log.toString());
            c.commit();
            // With nothing saved any more, a plain commit reaches the server as OCOMMIT again.
            assertTrue(standIn.server.log().contains("OCOMMIT"));
        }
    }

    @Test
    void breakIsDrainedAndTheConnectionGoesOn() throws Exception
    {
        byte[] breakMarker = {0, 11, 0, 0, 12, 0, 0, 0, 1, 0, 1};
        try (StandInFixture standIn = new StandInFixture(); Connection c = standIn.connect()) {
            OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
            // Writes to this stream bypass the packet layer, so the driver's reader finds the
            // break interleaved with real replies.
            OutputStream socket = impl.getQueryTimeoutSocket().getOutputStream();
            // the break after a request: its reply comes first, then the break
            TTIFUN_OCOMMIT commit = new TTIFUN_OCOMMIT();
            impl.NSPTDAPacket.appendTTISubPacket(commit);
            impl.NSPTDAPacket.sendRequest();
            socket.write(breakMarker);
            socket.flush();
            impl.bulkLoadObject = commit;
            impl.clearWirePostCancel();
            // a break with nothing running: the break comes first
            socket.write(breakMarker);
            socket.flush();
            impl.clearWirePostCancel();

            short cursor = impl.allocateCursor();
            // After both drains the connection must handle normal calls: a cursor cancel, an ORPC,
            // and a column lookup that finds EMP's three columns.
            call(impl, new TTIFUN_OCANCEL(cursor));
            assertEquals(0, impl.gTTIoer.retCode);
            call(impl, new TTIFUN_ORPC());
            assertEquals(0, impl.gTTIoer.retCode);
            assertEquals(3, impl.getColumnDescriptionsForTable("EMP", "*").length);
            List<String> log = standIn.server.log();
            // Each drain is expected to leave one MARKER RESET line on the server, two in all.
            assertEquals(2, log.stream().filter(l -> l.equals("MARKER RESET")).count(), log.toString());
            assertTrue(log.containsAll(List.of("OCANCEL " + cursor, "ORPC")), log.toString());
        }
    }

    // A LOB data message (14): CLR of the bytes, after an OLOBOPS write.
    private static TTIDataPacket lobData(byte[] bytes)
    {
        return new TTIDataPacket()
        {
            {
                // The anonymous class has no constructor, so an instance initializer sets TTCCode.
                TTCCode = 14;
            }

            public void streamOut(OracleDataConsumer out)
            {
                out.writeCLR(bytes, 0, bytes.length);
            }

            // Nothing is read for this message; the reply is handled for the OLOBOPS call that
            // comes first.
            public void streamIn(OracleDataProvider in)
            {
            }
        };
    }

    private static TTIFUN_OLOBOPS lob(OracleImplConnection impl, int operation, byte[] locator, long amount,
                                      TTIDataPacket... data) throws SQLException
    {
        TTIFUN_OLOBOPS op = new TTIFUN_OLOBOPS(operation, locator, impl);
        // SourceOffset is fixed at 1 for every operation here, and LobAmt carries the caller's
        // amount in and the server's count back out.
        op.SourceOffset = 1;
        op.LobAmt = amount;
        TTIDataPacket[] messages = new TTIDataPacket[1 + data.length];
        messages[0] = op;
        System.arraycopy(data, 0, messages, 1, data.length);
        call(impl, messages);
        return op;
    }

    // Reads a LOB: the data message (14) comes before the return parameters.
    private static String read(OracleImplConnection impl, byte[] locator, int amount) throws Exception
    {
        TTIFUN_OLOBOPS op = new TTIFUN_OLOBOPS(TTIFUN_OLOBOPS.LOB_READ, locator, impl);
        op.LobAmt = amount;
        // call stops at the data message and returns 14; readCLR then takes the bytes, and the
        // second processReply reads the rest of the reply into op.
        assertEquals(14, call(impl, op));
        String text = new String(impl.NSPTDAPacket.reader.readCLR(amount), StandardCharsets.US_ASCII);
        impl.processReply(op);
        // The LobAmt the server sends back must equal the number of characters received.
        assertEquals(text.length(), op.LobAmt);
        return text;
    }

    @Test
    void temporaryLob() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture(); Connection c = standIn.connect()) {
            OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
            byte[] locator = new byte[16];
            // The same array is passed to every later operation, so all of them address the LOB
            // that this create set up.
            lob(impl, TTIFUN_OLOBOPS.LOB_TMPCREATE, locator, 0);
            assertEquals(0, impl.gTTIoer.retCode);
            byte[] text = "hello world".getBytes(StandardCharsets.US_ASCII);
            // The write reports its 11 bytes back in LobAmt, and GETLEN reports the length the
            // same way.
            assertEquals(11, lob(impl, TTIFUN_OLOBOPS.LOB_WRITE, locator, 11, lobData(text)).LobAmt);
            assertEquals(11, lob(impl, TTIFUN_OLOBOPS.LOB_GETLEN, locator, 0).LobAmt);
            assertEquals("hello world", read(impl, locator, 11));
            // Trimming to amount 5 keeps the first five bytes, which is checked by both length and
            // content.
            lob(impl, TTIFUN_OLOBOPS.LOB_TRIM, locator, 5);
            assertEquals(5, lob(impl, TTIFUN_OLOBOPS.LOB_GETLEN, locator, 0).LobAmt);
            assertEquals("hello", read(impl, locator, 5));
            lob(impl, TTIFUN_OLOBOPS.LOB_TMPFREE, locator, 0);
            assertEquals(0, impl.gTTIoer.retCode);
            lob(impl, TTIFUN_OLOBOPS.LOB_GETLEN, locator, 0);
            // After TMPFREE, GETLEN is expected to fail; the error is left in gTTIoer.retCode
            // rather than thrown.
            assertEquals(22275, impl.gTTIoer.retCode);
        }
    }

    /**
     * The component names match Xid's getters, so the generated accessors implement the interface.
     */
    private record TestXid(int getFormatId, byte[] getGlobalTransactionId, byte[] getBranchQualifier) implements Xid
    {
    }

    // Starts and ends a branch (OJTASTARTEND 1, then 2 with TMSUCCESS); returns the context.
    private static byte[] startAndEnd(OracleImplConnection impl, Xid xid) throws SQLException
    {
        TTIFUN_OJTASTARTEND startEnd = new TTIFUN_OJTASTARTEND(impl);
        startEnd.setInfo((byte) 1, 60, 0, xid);
        call(impl, startEnd);
        assertEquals(0, startEnd.xaRet);
        // The same message object is reused for the end, and xaRet carries the XA result of each
        // call, 0 on success.
        startEnd.setInfo((byte) 2, 60, 0x4000000, xid);
        call(impl, startEnd);
        assertEquals(0, startEnd.xaRet);
        // The context returned after the end is what later OJTATRAN calls for the branch must
        // carry.
        return startEnd.getContext();
    }

    private static int transaction(OracleImplConnection impl, int operation, byte[] context, Xid xid) throws SQLException
    {
        TTIFUN_OJTATRAN tran = new TTIFUN_OJTATRAN(impl);
        tran.setInfo((byte) operation, 60, 0, context, xid);
        call(impl, tran);
        return tran.xaRet;
    }

    @Test
    void xaBranches() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture(); Connection c = standIn.connect()) {
            OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
            Xid committed = new TestXid(7, new byte[] {1, 2, 3}, new byte[] {1});
            // Two branches of one global transaction that differ only in their branch qualifier.
            Xid rolledBack = new TestXid(7, new byte[] {1, 2, 3}, new byte[] {2});
            byte[] context = startAndEnd(impl, committed);
            assertEquals(0, transaction(impl, 3, context, committed));    // prepare
            assertEquals(0, transaction(impl, 1, context, committed));    // commit
            context = startAndEnd(impl, rolledBack);
            assertEquals(0, transaction(impl, 2, context, rolledBack));   // rollback
            assertEquals(-4, transaction(impl, 1, context, committed));   // XAER_NOTA: gone
            // The XA error is reported only in xaRet; gTTIoer.retCode stays 0.
            assertEquals(0, impl.gTTIoer.retCode);
        }
    }
}
