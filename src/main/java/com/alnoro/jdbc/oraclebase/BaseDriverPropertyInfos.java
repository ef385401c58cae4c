package com.alnoro.jdbc.oraclebase;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The properties a connection understands, in the order they were put. A second put of the same
 * name (case-insensitive) replaces the first.
 */
public class BaseDriverPropertyInfos
{
    private final List<DriverPropertyInfo> infos = new ArrayList<>();

    public void put(String name, String description, String defaultValue, String[] choices, boolean required)
    {
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).name.equalsIgnoreCase(name)) {
                infos.set(i, info);
                return;
            }
        }
        infos.add(info);
    }

    /** The entries; each value field holds the default value. */
    public DriverPropertyInfo[] getPropertyInfos()
    {
        return infos.toArray(new DriverPropertyInfo[0]);
    }
}
