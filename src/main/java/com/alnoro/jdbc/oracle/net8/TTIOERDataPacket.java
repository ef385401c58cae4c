package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * The error (status) message that ends a call: return code, cursor, rows processed and, for a
 * non-zero code, the server's message text.
 */
public class TTIOERDataPacket extends TTIDataPacket
{
    public int retCode;
    public String errMsg;

    public TTIOERDataPacket(OracleImplConnection conn)
    {
        TTCCode = 4;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
        retCode = in.readB4();
        in.readB2();    // cursor id
        in.readB4();    // rows processed
        errMsg = null;
        if (retCode != 0) {
            byte[] text = in.readVCS();
            errMsg = in.getTransliterator().decode(text, 0, text.length);
        }
    }

    /**
     * SQL state for the server's error number: no data 02000, a refused login 28000, unknown
     * objects and invalid SQL 42000, everything else HY000.
     */
    public String getSQLState()
    {
        switch (retCode) {
            case 1403:
                return "02000";
            case 1017:
                return "28000";
            case 900:
            case 942:
                return "42000";
            default:
                return "HY000";
        }
    }
}
