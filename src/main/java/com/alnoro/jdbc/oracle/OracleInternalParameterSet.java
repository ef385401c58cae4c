package com.alnoro.jdbc.oracle;

/**
 * The binds of one internal call, in order.
 */
public class OracleInternalParameterSet
{
    public OracleInternalParameter[] paramSet = new OracleInternalParameter[4];
    public int count;

    public OracleInternalParameter getAvailableParameter()
    {
        if (count == paramSet.length) {
            OracleInternalParameter[] bigger = new OracleInternalParameter[count * 2];
            System.arraycopy(paramSet, 0, bigger, 0, count);
            paramSet = bigger;
        }
        OracleInternalParameter p = new OracleInternalParameter();
        paramSet[count++] = p;
        return p;
    }
}
