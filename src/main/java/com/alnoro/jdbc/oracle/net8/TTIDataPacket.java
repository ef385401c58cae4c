package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * One TTC message: its code byte, then the body that streamOut writes or streamIn reads.
 */
public abstract class TTIDataPacket
{
    public int TTCCode;

    public abstract void streamOut(OracleDataConsumer out) throws UtilException;

    public abstract void streamIn(OracleDataProvider in) throws UtilException, SQLException;
}
