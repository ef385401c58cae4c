package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * The listener's ACCEPT: version, the agreed SDU and the byte order.
 */
public class OracleNet8NSPTACPacket
{
    public int SDUSize;
    public int byteOrder;
    private OracleNet8Communication comm;

    public OracleNet8NSPTACPacket(OracleNet8Communication comm)
    {
        this.comm = comm;
    }

    public void receiveReply() throws SQLException
    {
        try {
            OracleDataProvider reader = comm.getReader();
            OracleNet8NSPTCNPacket.readShort(reader);    // version
            SDUSize = OracleNet8NSPTCNPacket.readShort(reader);
            byteOrder = reader.readByte();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08001");
        }
    }
}
