package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oraclebase.BaseEscapeTranslator;

/**
 * The JDBC escape translator of an Oracle connection; the framework asks nothing of it.
 */
public class OracleEscapeTranslator extends BaseEscapeTranslator
{
    OracleImplConnection conn;

    public OracleEscapeTranslator(OracleImplConnection conn)
    {
        this.conn = conn;
    }
}
