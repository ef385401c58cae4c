package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * The TNS CONNECT packet: version 314, the requested SDU, the ANO and Kerberos flags and the
 * connect string. submitRequest also reads the listener's answer.
 */
public class OracleNet8NSPTCNPacket
{
    public boolean useKerberosAuthentication = false;
    private int anoFlag = 0;
    private OracleNet8Communication comm;
    private String connectString;

    public OracleNet8NSPTCNPacket(OracleNet8Communication comm, String connectString)
    {
        this.comm = comm;
        this.connectString = connectString;
    }

    public void setANOFlag(int flag)
    {
        anoFlag = flag;
    }

    public void submitRequest() throws SQLException
    {
        byte[] data = connectString.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] body = new byte[8 + data.length];
        body[0] = (byte) (314 >> 8);
        body[1] = (byte) 314;
        body[2] = (byte) (comm.maxPacketSize >> 8);
        body[3] = (byte) comm.maxPacketSize;
        body[4] = (byte) anoFlag;
        body[5] = (byte) (useKerberosAuthentication ? 1 : 0);
        body[6] = (byte) (data.length >> 8);
        body[7] = (byte) data.length;
        System.arraycopy(data, 0, body, 8, data.length);
        try {
            comm.sendPacket(OracleNet8Communication.NSPTCN, 0, body, 0, body.length);
            comm.getReader().receive();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08001");
        }
    }

    public int getReplyNSPTPacketType()
    {
        return comm.getReader().getNSPacketType();
    }

    // Reads a two-byte big-endian field of the current packet.
    static int readShort(OracleDataProvider reader) throws UtilException
    {
        return ((reader.readByte() & 0xff) << 8) | (reader.readByte() & 0xff);
    }

    // Reads a two-byte length and that many ASCII bytes of the current packet.
    static String readText(OracleDataProvider reader) throws UtilException
    {
        byte[] b = new byte[readShort(reader)];
        reader.readBytes(b, 0, b.length);
        return new String(b, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
