package com.alnoro.oracleutil;

import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 transliterator, used for the Unicode database character sets.
 */
public class UtilTransliteratorForUTF8 extends UtilTransliterator
{
    public UtilTransliteratorForUTF8()
    {
    }

    public byte[] encode(String s) throws UtilException
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] encode(char[] chars, int off, int len) throws UtilException
    {
        return new String(chars, off, len).getBytes(StandardCharsets.UTF_8);
    }

    public String decode(byte[] bytes, int off, int len) throws UtilException
    {
        return new String(bytes, off, len, StandardCharsets.UTF_8);
    }
}
