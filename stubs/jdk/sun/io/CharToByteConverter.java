/*
 * Stand-in for the JDK's old sun.io.CharToByteConverter, which JDK 17 no longer has. It offers
 * only the two calls the driver makes (getConverter and convertAll), built on java.nio.charset.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class CharToByteConverter
{
    private final Charset charset;

    private CharToByteConverter(Charset charset)
    {
        this.charset = charset;
    }

    /**
     * Returns a converter for an encoding name (historical names such as "UTF8" or "Cp1252" are
     * accepted as java.nio.charset aliases).
     */
    public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException
    {
        try
        {
            return new CharToByteConverter(Charset.forName(encoding));
        }
        catch (IllegalArgumentException e)
        {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /**
     * Converts all the characters; unmappable ones become the charset's replacement bytes.
     */
    public byte[] convertAll(char[] chars)
    {
        return new String(chars).getBytes(charset);
    }
}
