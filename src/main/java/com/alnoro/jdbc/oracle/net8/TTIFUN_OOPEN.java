/*
 * Open request with TTC code 3 and function code 2; it sends two fixed bytes and reads the 16-bit
 * id from the reply into cid.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

public class TTIFUN_OOPEN extends TTIFUNDataPacket
{
	private static java.lang.String footprint = "$Revision:   3.3.6.0  $";

	public short cid;

	public TTIFUN_OOPEN()
	{
		TTCCode = 3;
		FUNCode = 2;

		// A value of -1 means streamIn has not run yet.
		cid = -1;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		consumer.writeByte((byte) 1);
		consumer.writeByte((byte) 0);
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		cid = provider.readB2();
	}
}
