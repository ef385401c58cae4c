package com.alnoro.jdbc.oraclebase;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Connection properties. Names are case-insensitive: they are stored upper-case, so
 * getProperties() has upper-case keys (for example HOSTNAMEINCERTIFICATE).
 */
public class BaseConnectionProperties
{
    private final Map<String, String> values = new LinkedHashMap<>();

    public BaseConnectionProperties()
    {
    }

    /** A copy of the given properties. */
    public BaseConnectionProperties(BaseConnectionProperties other)
    {
        values.putAll(other.values);
    }

    private static String key(String name)
    {
        return name.toUpperCase(Locale.ENGLISH);
    }

    public String get(String name)
    {
        return values.get(key(name));
    }

    /** Sets the value; null removes the property. */
    public void put(String name, String value)
    {
        if (value == null)
            values.remove(key(name));
        else
            values.put(key(name), value);
    }

    /** A copy of the properties as java.util.Properties, with upper-case names. */
    public Properties getProperties()
    {
        Properties p = new Properties();
        p.putAll(values);
        return p;
    }
}
