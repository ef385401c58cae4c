/*
 * A function packet identified only by TTCCode 3 and FUNCode 12. It has no body, since streamOut
 * writes nothing and streamIn reads nothing.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

public class TTIFUN_OCOMON extends TTIFUNDataPacket
{

    // RCS footprint:
    private static String footprint = "$Revision:   3.1.8.0  $";

    public TTIFUN_OCOMON()
    {
        TTCCode = 3;
        FUNCode = 12;
    }

    public void streamOut(OracleDataConsumer out)
        throws UtilException
    {
    }

    public void streamIn(OracleDataProvider in)
        throws UtilException
    {
    }

}
