/*
 * Builds the request with TTC code 3 and function code 103, which carries a transaction branch
 * identifier (Xid) with its flags and timeout, and reads back a return code and an opaque context.
 * Callers call setInfo before streamOut, and streamIn stores xaRet and context for getContext to
 * return. streamOut first writes a header of pointer flags and lengths. It then writes the
 * variable data in the same order: the context, the global id, the branch qualifier, zero padding
 * up to 128 bytes, and, on wire protocol version 11, the connection's internal and external names.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

import javax.transaction.xa.Xid;

public class TTIFUN_OJTASTARTEND extends TTIFUNDataPacket
{
	private static java.lang.String footprint = "$Revision:   1.3.4.1  $";

	private byte	operation; // 1 sends no context, anything else sends the current context
	private byte[]	context;
	private Xid		xid;

	/**
	 * Stays -1 until streamIn stores the server's result.
	 */
	public int	xaRet = -1;

	/**
	 * setInfo always overwrites this default of 60.
	 */
	private int timeout = 60;
	private int flags;

	OracleImplConnection m_implConn;

	public TTIFUN_OJTASTARTEND(OracleImplConnection paramConn)
	{
		TTCCode = 3;
		FUNCode = 103;

		m_implConn = paramConn;
	}

	public void setInfo(byte operation, int timeout, int flags, Xid xid)
	{
		this.operation = operation;
		this.timeout = timeout;
		this.flags = flags;
		this.xid = xid;
	}

	public byte[] getContext()
	{
		return (context);
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		boolean sendContext = false;

		consumer.writeB2(operation);

		// setInfo takes no context, so the context sent here can only be one that an earlier
		// streamIn on this same packet stored.
		if(operation == 1)
		{
			consumer.writeByte((byte) 0);  		// ptr. to context
			consumer.writeB4(0);    		// context length
		}
		else
		{
			consumer.writeByte((byte) 1);  		// ptr. to context
			consumer.writeB4(context.length);
			sendContext = true;
		}

		consumer.writeB4(xid.getFormatId());
		byte globalTxnId[] 	= xid.getGlobalTransactionId();
		byte branchQualifier[] 	= xid.getBranchQualifier();

		consumer.writeB4(globalTxnId.length);
		consumer.writeB4(branchQualifier.length);

		// The declared length is fixed at 128 whatever the id lengths are, and the data section is
		// padded to match it.
		consumer.writeByte((byte) 1);     // ptr. to key values
		consumer.writeB4(128);   	// key values length

		consumer.writeB4(flags);
		consumer.writeB4(timeout);

		consumer.writeByte((byte) 1);    	// ptr. to client name
		consumer.writeByte((byte) 1);
		consumer.writeByte((byte) 1);

		// These header entries exist only on protocol version 11, and their null checks must match
		// the trailing strings written further down so that lengths and data line up.
		if(m_implConn.m_wireProtocolVersion == 11)
		{
			if(m_implConn.m_internalName != null)
			{
				consumer.writeByte((byte) 1);    // ptr. to internal name
				consumer.writeB4(m_implConn.m_internalName.length());
			}
			else
			{
				consumer.writeByte((byte) 0);    // no internal name
				consumer.writeB4(0);
			}

			if(m_implConn.m_externalName != null)
			{
				consumer.writeByte((byte) 1);    // ptr. to external name
				consumer.writeB4(m_implConn.m_externalName.length());
			}
			else
			{
				consumer.writeByte((byte) 0);    // no external name
				consumer.writeB4(0);
			}
		}

		if(sendContext)
		{
			consumer.writeBytes(context, 0, context.length);
		}

		consumer.writeBytes(globalTxnId, 0, globalTxnId.length);
		consumer.writeBytes(branchQualifier, 0, branchQualifier.length);

		// For example, a 64-byte global id and a 0-byte qualifier give 64 zero bytes of padding.
		// When the two together reach 128 bytes or more, no padding is written.
		int padding = 128 - (globalTxnId.length + branchQualifier.length);

		if(padding > 0)
		{
			consumer.writeZeros(padding);
		}

		consumer.writeByte((byte) 0);     /* client name */

		if(m_implConn.m_wireProtocolVersion == 11)
		{
			if(m_implConn.m_internalName != null)
			{
				consumer.writeString(m_implConn.m_internalName);
			}

			if(m_implConn.m_externalName != null)
			{
				consumer.writeString(m_implConn.m_externalName);
			}
		}
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		// A zero context length yields an empty array rather than null.
		xaRet = provider.readB4();

		int contextLength = provider.readB4();

		context = new byte[contextLength];

		provider.readBytes(context, 0, contextLength);
	}
}
