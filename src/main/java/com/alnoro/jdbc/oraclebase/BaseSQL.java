package com.alnoro.jdbc.oraclebase;

/**
 * The text of an SQL statement to run.
 */
public class BaseSQL
{
    private final String sql;

    public BaseSQL(String sql, int type, boolean intoIsOptional, Object unused, BaseExceptions exceptions)
    {
        this.sql = sql;
    }

    public String getSQL()
    {
        return sql;
    }

    public String toString()
    {
        return sql;
    }
}
