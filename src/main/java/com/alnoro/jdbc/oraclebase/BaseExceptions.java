package com.alnoro.jdbc.oraclebase;

import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions. The message text comes from BaseLocalMessages by code; the
 * error code is the vendor code when one is given, otherwise the driver code; the SQLState
 * defaults to HY000.
 */
public class BaseExceptions
{
    /** Generic code used to wrap an exception that is not an SQLException. */
    public static final int GENERIC_ERROR = 6001;

    private final BaseLocalMessages messages;

    public BaseExceptions(BaseLocalMessages messages)
    {
        this.messages = messages;
    }

    public SQLException getException(int code)
    {
        return getException(code, null, null, code);
    }

    public SQLException getException(int code, String sqlState)
    {
        return getException(code, null, sqlState, code);
    }

    public SQLException getException(int code, String[] substitutions)
    {
        return getException(code, substitutions, null, code);
    }

    public SQLException getException(int code, String[] substitutions, String sqlState)
    {
        return getException(code, substitutions, sqlState, code);
    }

    public SQLException getException(int code, String[] substitutions, String sqlState, int vendorCode)
    {
        return new SQLException(messages.getMessage(code, substitutions),
                sqlState == null ? "HY000" : sqlState, vendorCode);
    }

    /**
     * An SQLException is returned as it is; any other exception becomes code 6001 carrying its
     * message, with the exception as the cause.
     */
    public SQLException getException(Exception e)
    {
        return getException(e, null);
    }

    public SQLException getException(Exception e, String sqlState)
    {
        if (e instanceof SQLException)
            return (SQLException) e;
        String text = e.getMessage();
        if (text == null)
            text = e.toString();
        SQLException se = getException(GENERIC_ERROR, new String[] {text}, sqlState, GENERIC_ERROR);
        se.initCause(e);
        return se;
    }
}
