package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * The listener's REFUSE: the user and system reasons and the error text, which holds (ERR=n).
 */
public class OracleNet8NSPTRFPacket
{
    public int userReason;
    public String errorString;
    private OracleNet8Communication comm;

    public OracleNet8NSPTRFPacket(OracleNet8Communication comm)
    {
        this.comm = comm;
    }

    public void receiveReply() throws SQLException
    {
        try {
            OracleDataProvider reader = comm.getReader();
            userReason = reader.readByte() & 0xff;
            reader.readByte();    // system reason
            errorString = OracleNet8NSPTCNPacket.readText(reader);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08001");
        }
    }
}
