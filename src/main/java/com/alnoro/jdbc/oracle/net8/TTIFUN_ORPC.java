package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

public class TTIFUN_ORPC extends TTIFUNDataPacket
{
	private static java.lang.String footprint = "$Revision:   1.2.6.0  $";

	public TTIFUN_ORPC()
	{
		TTCCode = 3;
		FUNCode = 67;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		consumer.writeB4(0);    // ptr. to max req size
		consumer.writeB4(3);    //  max request size
		consumer.writeByte((byte) 1);  // ptr. ConcurrentCalls
		consumer.writeB4(3);    //  ConcurrentCalls
		consumer.writeByte((byte) 0);  // ptr. SharableBufferSize
		consumer.writeB4(0);    //  SharableBufferSize
		consumer.writeByte((byte) 0);  // ptr. ClientInfo
		consumer.writeB4(0);    //  ClientInfo
		consumer.writeByte((byte) 1);  // ptr. ParsingServiceName
		consumer.writeB4(3);    //  ParsingServiceName size
		consumer.writeByte((byte) 1);  //  ParsingServiceName ptr
		consumer.writeByte((byte) 0);  // ptr. ObjectServiceName
		consumer.writeB4(0);    //  size
		consumer.writeByte((byte) 0);  //  ptr
		consumer.writeByte((byte) 0);  // ptr. ObjectRegistrationName
		consumer.writeB4(0);    //  size
		consumer.writeByte((byte) 0);  //  ptr
		consumer.writeB4(7);    // external special
		consumer.writeB4(0);    //  null, etc..
		consumer.writeB4(0);
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		short count = provider.readB2();            // skip special count

		for(short i = 0; i < count; i++)
		{
			provider.readB4();
		}
	}
}
