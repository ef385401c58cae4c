package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oracle.net8.TTIFUN_ODPFINISH;
import com.alnoro.jdbc.oraclebase.BaseImplDDBulkLoad;

import java.sql.SQLException;

/**
 * A direct path load on the connection. directPathFinish ends it on the server: mode 2 saves the
 * loaded rows, mode 1 aborts the load.
 */
public class OracleImplDDBulkLoad extends BaseImplDDBulkLoad
{
    public boolean m_prepared;
    private OracleImplConnection conn;

    public OracleImplDDBulkLoad(OracleImplConnection conn)
    {
        this.conn = conn;
    }

    public void directPathFinish(byte mode) throws SQLException
    {
        TTIFUN_ODPFINISH finish = new TTIFUN_ODPFINISH(mode);
        conn.NSPTDAPacket.appendTTISubPacket(finish);
        conn.NSPTDAPacket.sendRequest();
        conn.NSPTDAPacket.receiveReply();
        conn.processReply(finish);

        if (conn.gTTIoer.retCode != 0) {
            String[] substitutions = {conn.gTTIoer.errMsg};
            throw conn.comm.exceptions.getException(6001, substitutions, conn.gTTIoer.getSQLState(), conn.gTTIoer.retCode);
        }
    }
}
