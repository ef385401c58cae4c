/*
 * Rollback request with TTC code 3 and function code 15; no body is written or read in either
 * direction.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

public class TTIFUN_OROLLBACK extends TTIFUNDataPacket
{
	private static java.lang.String footprint = "$Revision:   3.1.8.0  $";

	public TTIFUN_OROLLBACK()
	{
		TTCCode = 3;
		FUNCode = 15;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
	}

	public void streamIn(OracleDataProvider provider) throws UtilException
	{
	}
}
