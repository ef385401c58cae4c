package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * The row header in front of row data: flags and the number of rows that follow.
 */
public class TTIRXHDataPacket extends TTIDataPacket
{
    public TTIRXHDataPacket()
    {
        TTCCode = 6;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
        in.readB2();    // flags
        in.readB2();    // number of rows
    }
}
