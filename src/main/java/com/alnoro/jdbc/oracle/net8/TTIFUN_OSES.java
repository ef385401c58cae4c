/*
 * Request with TTC code 17 and function code 107 that sends a session id, a serial number and the
 * constant 1 as three 4-byte values; nothing is read back.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

public class TTIFUN_OSES extends TTIFUNDataPacket {
	private static java.lang.String footprint = "$Revision:   1.0.4.0  $";

	public int sessionId = 0;

	public int serialNum = 0;

	public TTIFUN_OSES(String sid, String serial) {
		TTCCode = 17;
		FUNCode = 107;

		// Integer.parseInt throws NumberFormatException on null or non-numeric text, so the
		// constructor fails before a packet exists.
		sessionId = Integer.parseInt(sid);
		serialNum = Integer.parseInt(serial);
	}

	public void streamOut(OracleDataConsumer out) throws UtilException {
		out.writeB4(sessionId);
		out.writeB4(serialNum);
		out.writeB4(1);
	}

	public void streamIn(OracleDataProvider in) throws UtilException, SQLException {
	}
}
