package com.alnoro.jdbc.oraclebase;

import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/**
 * The warnings of a connection, kept in the order they were added. The message text comes from
 * BaseLocalMessages by code; the SQLState defaults to 01000.
 */
public class BaseWarnings
{
    private final BaseLocalMessages messages;
    private final List<SQLWarning> list = new ArrayList<>();

    public BaseWarnings(BaseLocalMessages messages)
    {
        this.messages = messages;
    }

    public void add(int code)
    {
        add(code, null, null, code);
    }

    public void add(int code, String[] substitutions)
    {
        add(code, substitutions, null, code);
    }

    public void add(int code, String[] substitutions, String sqlState, int vendorCode)
    {
        add(new SQLWarning(messages.getMessage(code, substitutions),
                sqlState == null ? "01000" : sqlState, vendorCode));
    }

    public synchronized void add(SQLWarning warning)
    {
        if (!list.isEmpty())
            list.get(0).setNextWarning(warning);
        list.add(warning);
    }

    /** The first warning, chained to the others in order, or null when there is none. */
    public synchronized SQLWarning getWarnings()
    {
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized void clear()
    {
        list.clear();
    }
}
