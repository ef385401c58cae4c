/*
 * A request packet with TTCCode 3 and FUNCode 20 whose only body is a B2 cursor id. reset reuses
 * the instance for another cursor, and streamIn reads nothing.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

public class TTIFUN_OCANCEL extends TTIFUNDataPacket
{

    // RCS footprint:
    private static String footprint = "$Revision:   3.2.7.0  $";

    private short cid;

    public TTIFUN_OCANCEL(short aCID)
    {
        TTCCode = 3;
        FUNCode = 20;
        cid = aCID;
    }

    public void reset(short aCID)
    {
        TTCCode = 3;
        FUNCode = 20;
        cid = aCID;
    }

    public void streamOut(OracleDataConsumer out)
        throws UtilException
    {
        out.writeB2(cid);
    }

    public void streamIn(OracleDataProvider in)
        throws UtilException
    {
    }

}
