/*
 * Reads the column descriptions of a query reply into an array that getColumns returns. streamOut
 * writes nothing, so the message is only received. streamIn reads a B2 count, then reads that many
 * columns through TTIFUN_ODNY.readColumn with the connection.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleColumn;
import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * The column descriptions of a query: a count, then each column as TTIFUN_ODNY.readColumn reads
 * it.
 */
public class TTIDCBDataPacket extends TTIDataPacket
{
    private OracleImplConnection conn;
    private OracleColumn[] columns;

    public TTIDCBDataPacket(OracleImplConnection conn)
    {
        TTCCode = 16;
        this.conn = conn;
    }

    public OracleColumn[] getColumns()
    {
        return columns;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
        // A count of zero gives an empty array, not null.
        int count = in.readB2();
        columns = new OracleColumn[count];
        for (int i = 0; i < count; i++)
            columns[i] = TTIFUN_ODNY.readColumn(conn, in);
    }
}
