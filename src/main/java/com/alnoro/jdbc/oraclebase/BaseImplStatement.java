package com.alnoro.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * A statement of an implementation connection: setup, then setSQL, then execute, then close.
 */
public abstract class BaseImplStatement
{
    protected BaseSQL sql;

    public void setup(BaseImplConnection implConnection, BaseWarnings warnings) throws SQLException
    {
    }

    public void setSQL(BaseSQL sql) throws SQLException
    {
        this.sql = sql;
    }

    public abstract void execute() throws SQLException;

    public abstract void close() throws SQLException;
}
