package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * A server piggyback function: a count and that many B4 values, read and dropped.
 */
public class TTISPFDataPacket extends TTIDataPacket
{
    public TTISPFDataPacket(OracleImplConnection conn)
    {
        TTCCode = 23;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
        int count = in.readB2();
        for (int i = 0; i < count; i++)
            in.readB4();
    }
}
