/*
 * Builds the request with TTC code 3 and function code 104 for an operation on a transaction
 * branch named by an Xid, using a context the caller supplies; only a return code comes back, into
 * xaRet. setInfo must run before streamOut. Pointer flags and lengths come first, then the context
 * bytes, an extra zero word for newer servers, and finally the ids padded to 128 bytes.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

import javax.transaction.xa.Xid;

public class TTIFUN_OJTATRAN extends TTIFUNDataPacket
{
	private static java.lang.String footprint = "$Revision:   1.4.1.1  $";

	private byte	operation; // 5 sends no context
	private byte[]	context;
	private Xid		xid;

	public int	xaRet = -1;

	private int timeout 	= 60;
	private int flags;
	private OracleImplConnection implConn;

	public TTIFUN_OJTATRAN(OracleImplConnection connection)
	{
		TTCCode = 3;
		FUNCode = 104;

		implConn = connection;
	}

	public void setInfo(byte operation, int timeout, int flags, byte[] context, Xid xid)
	{
		this.operation 	= operation;
		this.timeout 	= timeout;
		this.flags 		= flags;
		this.context 	= context;
		this.xid 		= xid;
	}

	public void streamOut(OracleDataConsumer consumer) throws UtilException
	{
		consumer.writeB2(operation);

		// Operation 5 never sends a context. For any other operation the pointer flag is 1 even
		// when context is null, in which case the length is written as 0.
		if(operation == 5)
		{
			consumer.writeByte((byte) 0);  	// ptr. to context
		}
		else
		{
			consumer.writeByte((byte) 1);  	// ptr. to context
		}

		if(operation == 5 || context == null)
		{
			consumer.writeB4(0);
		}
		else
		{
			consumer.writeB4(context.length);
		}

		consumer.writeB4(xid.getFormatId());
		byte[] globalTxnId = xid.getGlobalTransactionId();
		byte[] branchQualifier = xid.getBranchQualifier();

		consumer.writeB4(globalTxnId.length);
		consumer.writeB4(branchQualifier.length);

		consumer.writeByte((byte) 1);     // ptr. to key values
		consumer.writeB4(128);   	// key values length
		// Timeout precedes flags here, the reverse of the order in the start/end request.
		consumer.writeB4(timeout);
		consumer.writeB4(flags);
		consumer.writeByte((byte) 1);

		if(operation != 5 && context != null)
		{
			consumer.writeBytes(context, 0, context.length);
		}

		// Servers at or above 1002000000 expect an extra zero word between the context and the
		// ids.
		if(implConn.oracleServerVersion >= 1002000000L)
		{
			consumer.writeB4(0);
		}

		consumer.writeBytes(globalTxnId, 0, globalTxnId.length);
		consumer.writeBytes(branchQualifier, 0, branchQualifier.length);

		// For example, a 20-byte global id and a 10-byte qualifier give 98 zero bytes.
		int padding = 128 - (globalTxnId.length + branchQualifier.length);

		if(padding > 0)
		{
			consumer.writeZeros(padding);
		}
	}

	public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
	{
		xaRet = provider.readB4();
	}
}
