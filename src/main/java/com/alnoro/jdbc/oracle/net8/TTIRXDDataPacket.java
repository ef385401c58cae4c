/*
 * Writes and reads row data messages. Sending writes the value of each bind that has the IN
 * direction bit, as CLR. Receiving fills one of two targets. If a column array was given, it fills
 * the columns of a query row. Otherwise it fills the OUT values of the parameter set.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleColumn;
import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.jdbc.oracle.OracleInternalParameter;
import com.alnoro.jdbc.oracle.OracleInternalParameterSet;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * Row data. Sent after OALL8, it carries one CLR per IN or IN/OUT bind. Received, it carries one
 * CLR per column of a row, or one per OUT or IN/OUT bind of a call.
 */
public class TTIRXDDataPacket extends TTIDataPacket
{
    private OracleImplConnection conn;
    private OracleColumn[] columns;
    private OracleInternalParameterSet parameters;

    public TTIRXDDataPacket(OracleImplConnection conn)
    {
        TTCCode = 7;
        this.conn = conn;
    }

    /**
     * The boolean is ignored. Passing columns makes streamIn read a query row instead of bind
     * outputs.
     */
    public TTIRXDDataPacket(OracleImplConnection conn, boolean unused, OracleColumn[] columns)
    {
        this(conn);
        this.columns = columns;
    }

    public void setParameters(OracleInternalParameterSet parameters)
    {
        this.parameters = parameters;
    }

    public OracleInternalParameterSet getParameters()
    {
        return parameters;
    }

    public void streamOut(OracleDataConsumer out) throws UtilException
    {
        // setParameters must be called first. A bind without the IN bit is skipped.
        for (int i = 0; i < parameters.count; i++) {
            OracleInternalParameter p = parameters.paramSet[i];
            if ((p.m_direction & OracleInternalParameter.DIRECTION_IN) != 0)
                out.writeCLR(p.m_nativeDataIn, 0, p.m_nativeDataInLength);
        }
    }

    public void streamIn(OracleDataProvider in) throws UtilException, SQLException
    {
        if (columns != null) {
            for (int i = 0; i < columns.length; i++)
                columns[i].data = in.readCLR(columns[i].precision);
            return;
        }
        // Without columns, parameters must be set. Each OUT read is bounded by the bind's maximum
        // length.
        for (int i = 0; i < parameters.count; i++) {
            OracleInternalParameter p = parameters.paramSet[i];
            if ((p.m_direction & OracleInternalParameter.DIRECTION_OUT) != 0)
                p.m_nativeDataOut = in.readCLR(p.m_maxLength);
        }
    }
}
