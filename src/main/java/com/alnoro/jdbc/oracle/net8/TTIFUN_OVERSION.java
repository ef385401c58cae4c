/*
 * Asks the server for its version: streamOut requests a 256-byte buffer and the numeric version,
 * and streamIn reads the length-prefixed text into RdbmsVersion and then the number into
 * RetVerNum.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;
import com.alnoro.oracleutil.UtilTransliterator;

import java.sql.SQLException;

public class TTIFUN_OVERSION extends TTIFUNDataPacket
{
	private static java.lang.String footprint = "$Revision:   3.4.6.0  $";

	public String RdbmsVersion;
	public int RetVerNum;
	private boolean wireCSmatchesOracleCS;

	public TTIFUN_OVERSION(boolean wireCSmatchesOracleCS)
	{
		this.wireCSmatchesOracleCS = wireCSmatchesOracleCS;
		TTCCode = 3;
		FUNCode = 59;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		consumer.writeByte((byte) 1);  // ptr to out_buffer
		consumer.writeB2((short) 256);  // buffer len
		consumer.writeByte((byte) 1);  // flag for RetVerNum
		consumer.writeByte((byte) 1);  // flag for BufLenToBeRetd
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		short length = provider.readB2();          // number of bytes received

		// When the wire character set matches, the text is read directly. Otherwise the raw bytes
		// come from readCLR and are decoded with the provider's transliterator.
		if(wireCSmatchesOracleCS)
		{
			RdbmsVersion = provider.readString(length);
		}
		else
		{
			UtilTransliterator transliterator = provider.getTransliterator();
			byte[] bytes = provider.readCLR(length);

			RdbmsVersion = transliterator.decode(bytes, 0, bytes.length);
		}

		// Must come after the string, because the number follows it in the reply.
		RetVerNum = provider.readB4();
	}
}
