package com.alnoro.jdbc.oraclebase;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Message texts of the driver, looked up by code in the plain resource file
 * com/alnoro/jdbc/oraclebase/messages.properties (key: the code, value: a java.text.MessageFormat
 * pattern, so a literal apostrophe is written as two).
 */
public class BaseLocalMessages
{
    private static final Properties texts = load();

    private static Properties load()
    {
        Properties p = new Properties();
        try (InputStream in = BaseLocalMessages.class.getResourceAsStream("messages.properties")) {
            if (in != null)
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // no texts: every message falls back to the generic one
        }
        return p;
    }

    public BaseLocalMessages()
    {
    }

    /**
     * Returns the text for the code with {0}, {1}... replaced by the substitutions (a missing
     * substitution stays as written). An unknown code gives a generic text naming it.
     */
    public String getMessage(int code, String[] substitutions)
    {
        String pattern = texts.getProperty(Integer.toString(code));
        if (pattern == null)
            return "Error " + code + (substitutions != null && substitutions.length > 0 ? ": " + String.join(", ", substitutions) : "");
        try {
            return new MessageFormat(pattern).format(substitutions == null ? new Object[0] : substitutions);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
