/*
 * Holds the settings of one statement call request: a cursor id, a bit set of OPT* flags, the SQL
 * text with a cache of its encoded bytes, an array size, the bound parameter set and a
 * stored-procedure flag. The constructor and reset both set the options back to parse plus execute
 * with PL/SQL off, and the array size back to 1. setCommandText clears the byte cache, so the next
 * getCommandTextAsBytes encodes the new text again. Flags are added with addToOptions or
 * setOptions and are tested with IsOptionOn.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.jdbc.oracle.OracleInternalParameterSet;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

public class TTIFUN_OALL_BASE extends TTIFUNDataPacket
{

    // RCS footprint:
    private static String footprint = "$Revision:   1.0.6.0  $";

    protected short m_cid;
    protected int m_options;
    protected String m_sqlStmt;
    /**
     * Encoded form of m_sqlStmt. A null value means it has not been encoded yet, and
     * setCommandText sets it back to null whenever the text changes.
     */
    private byte[] m_SQLStmtBytes;
    protected int m_arraySize;
    protected boolean m_isSelect;
    protected int[] m_outVector;
    protected OracleInternalParameterSet parameters = null;
    protected int m_boundParamCount;
    protected boolean isStoredProcCall;
    protected OracleImplConnection m_connection;

    public static final int OPTPARSE = 1;
    public static final int OPTBIND = 8;
    public static final int OPTDEFINE = 16;
    public static final int OPTEXECUTE = 32;
    public static final int OPTFETCH = 64;
    public static final int OPTCANCEL = 128;
    public static final int OPTCOMMIT = 256;
    public static final int OPTAXACTFE = 512;
    public static final int OPTSNDIOV = 1024;
    public static final int OPTDSY = 8192;
    public static final int OPTNOPLSQL = 0x8000;
    /**
     * Equals OPTNOPLSQL 32768 + OPTEXECUTE 32 + OPTPARSE 1 = 32801.
     */
    public static final int OPT_PARSE_EXECUTE_NOPLSQL = 32801;

    public TTIFUN_OALL_BASE(OracleImplConnection conn)
    {
        m_options = OPT_PARSE_EXECUTE_NOPLSQL;
        m_sqlStmt = "";
        m_arraySize = 1;
        TTCCode = 3;
        m_connection = conn;
    }

    /**
     * Restores only the array size, the options and the stored-procedure flag, and sets the new
     * cursor id. The SQL text, its cached bytes, the parameters and m_isSelect keep their earlier
     * values.
     */
    public void reset(short cid)
    {
        m_arraySize = 1;
        m_options = OPT_PARSE_EXECUTE_NOPLSQL;
        m_cid = cid;
        isStoredProcCall = false;
    }

    public void setArraySize(int arraySize)
    {
    }

    public void setDefineArraySize(int arraySize)
    {
    }

    public void setIsStoredProcCall(boolean callStmt)
    {
        isStoredProcCall = callStmt;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
    }

    public byte[] getCommandTextAsBytes(OracleDataConsumer out)
        throws UtilException
    {
        // Encodes the text on the first call only. Later calls return the same array, whatever
        // consumer is passed in, until setCommandText clears it.
        if (m_SQLStmtBytes == null)
            m_SQLStmtBytes = out.getTransliterator().encode(m_sqlStmt);
        return m_SQLStmtBytes;
    }

    public void setCommandText(String sql)
    {
        m_sqlStmt = sql;
        m_SQLStmtBytes = null;
    }

    public int getOptions()
    {
        return m_options;
    }

    public void addToOptions(int optionToAdd)
    {
        // The bitwise OR keeps every bit already set. For example, 32801 | OPTFETCH 64 gives
        // 32865.
        m_options |= optionToAdd;
    }

    public void setOptions(int aValue)
    {
        // Replaces all the bits, including the parse and execute defaults.
        m_options = aValue;
    }

    public int getArraySize()
    {
        return m_arraySize;
    }

    public OracleInternalParameterSet getParameters()
    {
        return parameters;
    }

    public void setIsSelect(boolean aValue)
    {
        m_isSelect = aValue;
    }

    public short getCursorID()
    {
        return m_cid;
    }

    public void setCursorID(short cid)
    {
        m_cid = cid;
    }

    public void setParameters(OracleInternalParameterSet bindVector)
    {
        parameters = bindVector;
    }

    public boolean IsOptionOn(int forcedOption)
    {
        // Returns true if any bit of the mask is set. A multi-bit mask such as 32801 therefore
        // counts as on when only one of its bits is present.
        if ((m_options & forcedOption) != 0)
            return true;
        return false;
    }

}
