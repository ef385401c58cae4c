package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oracle.net8.OracleNet8Communication;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OALL8;
import com.alnoro.jdbc.oraclebase.BaseImplStatement;

import java.sql.SQLException;

/**
 * A statement run on a cursor of the connection: a cached cursor when there is one, otherwise a
 * new one; close hands the cursor back to the connection's cache.
 */
public class OracleImplStatement extends BaseImplStatement
{
    private OracleNet8Communication comm;
    private OracleImplConnection conn;
    private short m_cursorID;
    int m_savedImplConnectionCursorCacheGenerationNumber;

    public OracleImplStatement(OracleNet8Communication comm, OracleImplConnection conn)
    {
        this.comm = comm;
        this.conn = conn;
    }

    /**
     * Sends the statement with OALL8; a server error raises 6001 with the server's message. An
     * ALTER statement may change the session time zone, so the connection fetches it again.
     */
    public void execute() throws SQLException
    {
        String text = sql.getSQL();
        if (m_cursorID == 0) {
            m_cursorID = conn.getOpenCursor();
            if (m_cursorID == 0)
                m_cursorID = conn.allocateCursor();
            m_savedImplConnectionCursorCacheGenerationNumber = conn.m_cursorCacheGenerationNumber;
        }

        TTIFUN_OALL8 ttifunOall8 = new TTIFUN_OALL8(conn);
        boolean plsql = text.trim().regionMatches(true, 0, "begin", 0, 5)
                || text.trim().regionMatches(true, 0, "declare", 0, 7);
        ttifunOall8.setOptions(plsql ? TTIFUN_OALL8.OPTPARSE | TTIFUN_OALL8.OPTEXECUTE : TTIFUN_OALL8.OPT_PARSE_EXECUTE_NOPLSQL);
        ttifunOall8.setCommandText(text);
        ttifunOall8.setCursorID(m_cursorID);

        conn.NSPTDAPacket.appendTTISubPacket(ttifunOall8);
        conn.NSPTDAPacket.sendRequest();
        conn.NSPTDAPacket.receiveReply();
        conn.processReply(ttifunOall8);

        if (conn.gTTIoer.retCode != 0) {
            String[] substitutions = {conn.gTTIoer.errMsg};
            throw comm.exceptions.getException(6001, substitutions, conn.gTTIoer.getSQLState(), conn.gTTIoer.retCode);
        }
        if (text.trim().regionMatches(true, 0, "alter", 0, 5))
            conn.alterStatementHasBeenIssued = true;
    }

    public void close() throws SQLException
    {
        if (m_cursorID != 0)
            conn.closeCursor(this, m_cursorID);
        m_cursorID = 0;
    }
}
