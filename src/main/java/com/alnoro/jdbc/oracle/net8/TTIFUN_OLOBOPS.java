package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

public class TTIFUN_OLOBOPS extends TTIFUNDataPacket
{
	private static java.lang.String footprint = "$Revision:   1.8.1.2  $";

	public static final int LOB_GETLEN         = 1,
								LOB_READ           = 2,
								LOB_TRIM           = 32,
								LOB_WRITE          = 64,
								LOB_OPEN           = 256,
								LOB_TMPCREATE      = 272,
								LOB_TMPFREE        = 273,
								LOB_CLOSE          = 512,
								LOB_GETCHUNKSIZE   = 0x4000,
								LOB_BFILEEXISTS    = 0x8000;

	public byte[] SourceLobLocator;
	public byte[] DestinationLobLocator;
	public long SourceOffset;
	public int DestinationOffset;
	public int DestinationLength;
	public boolean brequestCharset;
	public boolean brequestLobamt;
	public boolean brequestIfnull;
	public int lobops;
	public boolean lobscnl;
	public short CharSet;
	public long LobAmt;
	public int lobscnldata[];
	public short isNull   = 0;
	private OracleImplConnection implConn;

	public TTIFUN_OLOBOPS(int operation, OracleImplConnection connection)
	{
		TTCCode = 3;
		FUNCode = 96;

		SourceLobLocator			= null;
		DestinationLobLocator	= null;
		SourceOffset				= 0;
		DestinationOffset		= 0;
		DestinationLength		= 0;
		brequestLobamt		= true;
		brequestIfnull		= false;
		lobops				= operation;
		CharSet  			= 0;
		LobAmt   			= 0L;
		lobscnldata			= null;

		if(lobops == LOB_READ)
		{
			SourceOffset = 1L;
		}

		// Set the implConn
		implConn = connection;
	}

	public TTIFUN_OLOBOPS(int operation, byte[] locator, OracleImplConnection connection)
	{
		this(operation, connection);
		SourceLobLocator = locator;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		// ptr to lob loc bytes & length
		if(SourceLobLocator != null)
		{
			consumer.writeBoolean(SourceLobLocator.length > 0);    // ptr to bytes
			consumer.writeB4(SourceLobLocator.length);    // length
		}
		else
		{
			consumer.writeByte((byte) 0);    // false = no loc
			consumer.writeByte((byte) 0);    // false = no loc
		}

		// ptr to destination loc bytes & length
		if(DestinationLobLocator != null)
		{
			consumer.writeBoolean(DestinationLobLocator.length > 0);    // ptr
			consumer.writeB4(DestinationLobLocator.length);    // length
		}
		else if(DestinationLength != 0)
		{
			// no destination locator to point to - but we
			// have a length to specify

			consumer.writeByte((byte) 0);    // no pointer
			consumer.writeB4(DestinationLength);    // length
		}
		else
		{
			consumer.writeByte((byte) 0);    // no pointer
			consumer.writeByte((byte) 0);    // no length
		}

		//
		// Servers of version 10.0 and later take the offsets
		// at the end of the value block instead.
		//
		if(implConn.oracleServerVersion >= 1000000000L)
		{
			consumer.writeByte((byte) 0); // false = no SourceOffset
			consumer.writeByte((byte) 0); // false = Destination Offset
		}
		else
		{
			consumer.writeB8(SourceOffset); // SourceOffset, padbytes
			consumer.writeB4(DestinationOffset); // DestOffset, no padbytes
		}

		consumer.writeBoolean(CharSet != 0); // ptr charset

		if(brequestLobamt && (implConn.oracleServerVersion < 1000000000L))
		{
			consumer.writeByte((byte) 1); // ptr to byteamt
		}
		else
		{
			consumer.writeByte((byte) 0); // no lobamt
		}

		consumer.writeBoolean(brequestIfnull); // ptr to indicator

		consumer.writeB4(lobops); // lo_options
		if(lobscnldata != null)
		{
			consumer.writeBoolean(lobscnldata.length > 0);
			consumer.writeB4(lobscnldata.length);
		}
		else
		{
			consumer.writeByte((byte) 0);
			consumer.writeByte((byte) 0);
		}
		//
		// Fields at end of value block for server version 10.0 and later
		//
		if(implConn.oracleServerVersion >= 1000000000L)
		{
			consumer.writeB8(SourceOffset);      // offset of source lob
			consumer.writeB4(DestinationOffset); // offset of destination lob
			consumer.writeBoolean(brequestLobamt);  // return length read/written
			if(implConn.oracleServerVersion >= 1002000000L)
			{
				// Place holder for 6 further fields
				consumer.writeZeros(6);
			}
		}

		if(SourceLobLocator != null)
		{
			consumer.writeBytes(SourceLobLocator, 0, SourceLobLocator.length);
		}
		if(DestinationLobLocator != null)
		{
			consumer.writeBytes(DestinationLobLocator, 0, DestinationLobLocator.length);
		}
		if(CharSet != 0)
		{
			consumer.writeB2(CharSet);   // cs_id
		}
		if((brequestLobamt) && (implConn.oracleServerVersion < 1000000000L))
		{
			consumer.writeB8(LobAmt);  // output param for read/write

		}
		if(lobscnldata != null)
		{
			for(int i = 0; i < lobscnldata.length; i++)
			{
				consumer.writeB4(lobscnldata[i]);
			}
		}
		if((brequestLobamt) && (implConn.oracleServerVersion >= 1000000000L))
		{
			consumer.writeB8(LobAmt); // return length read/written
		}
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		if(SourceLobLocator != null)
		{
			provider.readBytes(SourceLobLocator, 0, SourceLobLocator.length);
		}
		if(DestinationLobLocator != null)
		{
			provider.readBytes(DestinationLobLocator, 0, DestinationLobLocator.length);
		}
		if(CharSet != 0)
		{
			CharSet = provider.readB2();
		}
		if(brequestLobamt)
		{
			LobAmt = provider.readB8();
		}
		if(brequestIfnull)
		{
			isNull = provider.readB2();
		}
	}
}
