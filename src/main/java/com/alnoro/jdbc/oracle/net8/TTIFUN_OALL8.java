package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.jdbc.oracle.OracleInternalParameter;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * Parse, bind and execute in one call (function 94). The body holds options, cursor, the SQL
 * length, the bind count and array size, the SQL as CLR and one descriptor per bind; the bind
 * values follow in a separate RXD message. The reply's return parameters carry the cursor the
 * server used and the rows processed.
 */
public class TTIFUN_OALL8 extends TTIFUN_OALL_BASE
{
    public TTIFUN_OALL8(OracleImplConnection conn)
    {
        super(conn);
        FUNCode = 94;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
        byte[] sql = getCommandTextAsBytes(out);
        int count = parameters == null ? 0 : parameters.count;
        out.writeB4(m_options);
        out.writeB2(m_cid);
        out.writeB4(sql.length);
        out.writeB4(count);
        out.writeB4(m_arraySize);
        out.writeCLR(sql, 0, sql.length);
        for (int i = 0; i < count; i++) {
            OracleInternalParameter p = parameters.paramSet[i];
            out.writeByte((byte) p.m_type);
            out.writeB4(p.m_maxLength);
            out.writeByte((byte) p.m_direction);
            out.writeB2((short) p.m_charsetForm);
        }
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
        m_cid = in.readB2();
        in.readB4();    // rows processed
    }
}
