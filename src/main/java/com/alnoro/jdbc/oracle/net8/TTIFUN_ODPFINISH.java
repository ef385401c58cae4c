package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

/**
 * Function 130: the direct path finish, its body the mode byte (2 saves the loaded rows, 1 aborts
 * the load).
 */
public class TTIFUN_ODPFINISH extends TTIFUNDataPacket
{
    private byte mode;

    public TTIFUN_ODPFINISH(byte mode)
    {
        TTCCode = 3;
        FUNCode = 130;
        this.mode = mode;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
        out.writeByte(mode);
    }

    public void streamIn(OracleDataProvider in) throws UtilException
    {
    }
}
