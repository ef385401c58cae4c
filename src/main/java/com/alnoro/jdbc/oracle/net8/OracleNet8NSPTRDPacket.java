/*
 * Reads a listener redirect reply: receiveReply stores the connect string it reads in conString,
 * and a read failure becomes an SQLException with state 08001.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * The listener's REDIRECT: the connect string of the address to use instead.
 */
public class OracleNet8NSPTRDPacket
{
    /**
     * Null until receiveReply succeeds.
     */
    public String conString;
    private OracleNet8Communication comm;

    public OracleNet8NSPTRDPacket(OracleNet8Communication comm)
    {
        this.comm = comm;
    }

    public void receiveReply() throws SQLException
    {
        try {
            conString = OracleNet8NSPTCNPacket.readText(comm.getReader());
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08001");
        }
    }
}
