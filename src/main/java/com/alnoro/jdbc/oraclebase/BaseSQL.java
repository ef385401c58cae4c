package com.alnoro.jdbc.oraclebase;

/**
 * The text of an SQL statement to run. The other constructor arguments (statement kind, whether
 * INTO is optional, a parse hint) are accepted for the callers and not used.
 */
public class BaseSQL
{
    private final String sql;

    public BaseSQL(String sql, int kind, boolean intoIsOptional, Object hint, BaseExceptions exceptions)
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
