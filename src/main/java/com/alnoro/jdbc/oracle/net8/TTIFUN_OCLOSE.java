/*
 * A request packet with TTCCode 3 and FUNCode 8 whose body is only the B2 cursor id given to the
 * constructor. streamIn reads nothing.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

public class TTIFUN_OCLOSE extends TTIFUNDataPacket
{

    // RCS footprint:
    private static String footprint = "$Revision:   3.2.7.0  $";

    private short cid;

    public TTIFUN_OCLOSE(short aCID)
    {
        TTCCode = 3;
        FUNCode = 8;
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
