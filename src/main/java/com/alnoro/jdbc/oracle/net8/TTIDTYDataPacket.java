package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * The data type negotiation: the client's character set in both directions, the flags and the
 * password protocol chosen for the login.
 */
public class TTIDTYDataPacket extends TTIDataPacket
{
    public short cliRIn;
    public short cliRout;
    public byte flags;
    public int wireProtocolVersion = 8;

    public TTIDTYDataPacket()
    {
        TTCCode = 2;
    }

    /**
     * A password change takes protocol 8 unless the wireProtocolVersion property asks for 10; both
     * carry the new password. Otherwise the property (8, 10 or 11) decides, and without it the
     * highest protocol the server offers in the first byte of its runtime capabilities; a server
     * before PRO version 6 gets 8.
     */
    public int chooseWireProtocolMode(TTIPRODataPacket pro, String property, String newPassword)
    {
        int mode = 8;
        int asked = 0;
        if (pro.proSrvVer >= 6 && pro.serverRuntimeCapabilities != null && pro.serverRuntimeCapabilities.length > 0)
            mode = pro.serverRuntimeCapabilities[0];
        if (property != null && property.length() > 0) {
            try {
                asked = Integer.parseInt(property.trim());
                mode = asked;
            } catch (NumberFormatException e) {
            }
        }
        if (mode != 8 && mode != 10 && mode != 11)
            mode = 8;
        if (newPassword != null && newPassword.length() > 0 && asked != 10)
            mode = 8;
        wireProtocolVersion = mode;
        return mode;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
        out.writeByte((byte) cliRIn);
        out.writeByte((byte) (cliRIn >> 8));
        out.writeByte((byte) cliRout);
        out.writeByte((byte) (cliRout >> 8));
        out.writeByte(flags);
        out.writeByte((byte) wireProtocolVersion);
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
    }
}
