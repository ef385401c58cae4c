package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oraclebase.BaseExceptions;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * The advanced networking option (ANO) exchange that carries the security tokens of Kerberos or
 * NTLM: the step, the two service triplets, and the client's token. The server answers with a
 * packet type (1 asks for another pass) and its token.
 */
public class TTIANODataPacket extends TTIDataPacket
{
    public int[] ANO3Triplet = {3, 1, 2};
    public int[] ANO3Triplet2 = {3, 2, 1};
    public int[] ANO3Triplet3 = {3, 0, 0};
    public int[] ANO4Triplet = {4, 1, 2};
    public int[] ANO4Triplet2 = {4, 2, 1};
    public int[] ANO4Triplet3 = {4, 0, 0};
    public int[] ANO4Triplet4 = {4, 3, 3};

    public int kerberosStep = 0;
    public int packetType = 0;
    public byte[] clientSecurityToken;
    public byte[] serverSecurityToken;
    private boolean kerberos = false;
    private int kerberos4b16;
    private BaseExceptions exceptions;

    public TTIANODataPacket(int kerberos4b16, BaseExceptions exceptions)
    {
        TTCCode = -34;
        this.kerberos4b16 = kerberos4b16;
        this.exceptions = exceptions;
    }

    public void useKerberosAuthentication()
    {
        kerberos = true;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
        out.writeByte((byte) (kerberos ? 1 : 2));
        out.writeByte((byte) kerberosStep);
        for (int i = 0; i < 3; i++)
            out.writeB4(ANO3Triplet[i]);
        for (int i = 0; i < 3; i++)
            out.writeB4(ANO4Triplet[i]);
        byte[] token = clientSecurityToken == null ? new byte[0] : clientSecurityToken;
        out.writeB4(token.length);
        out.writeCLR(token, 0, token.length);
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
        packetType = in.readB4();
        int length = in.readB4();
        serverSecurityToken = in.readCLR(length);
    }
}
