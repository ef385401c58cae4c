package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oraclebase.BaseImplDatabaseMetaData;

/**
 * The database metadata of an Oracle connection; the framework asks nothing of it.
 */
public class OracleImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
    OracleImplConnection conn;

    public OracleImplDatabaseMetaData(OracleImplConnection conn)
    {
        this.conn = conn;
    }
}
