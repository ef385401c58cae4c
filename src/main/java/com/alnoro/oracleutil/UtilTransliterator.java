package com.alnoro.oracleutil;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Converts between Java strings and the bytes of a database character set. Instances come from
 * GetNewTransliterator, which maps the driver's transliterator names onto java.nio.charset.
 */
public abstract class UtilTransliterator
{
    public abstract byte[] encode(String s) throws UtilException;

    public abstract byte[] encode(char[] chars, int off, int len) throws UtilException;

    public abstract String decode(byte[] bytes, int off, int len) throws UtilException;

    /**
     * Resets the conversion cache to its default size. No cache is kept, so this does nothing.
     */
    public void setDefaultCacheSize()
    {
    }

    /**
     * Returns a transliterator for a name produced by the connection's character set mapping
     * (case-insensitive). An unknown name, or a character set this JDK lacks, throws.
     */
    public static UtilTransliterator GetNewTransliterator(String name) throws UtilException
    {
        if (name == null)
            throw new UtilException("No transliterator name given");

        String upper = name.trim().toUpperCase(Locale.ROOT);
        if (upper.equals("UTF8"))
            return new UtilTransliteratorForUTF8();

        String charsetName = charsetNameFor(upper);
        if (charsetName == null)
            throw new UtilException("Unknown transliterator name: " + name);

        Charset charset;
        try
        {
            charset = Charset.forName(charsetName);
        }
        catch (IllegalArgumentException e)
        {
            throw new UtilException("Character set " + charsetName + " for transliterator "
                    + name + " is not available", e);
        }
        return new CharsetTransliterator(charset);
    }

    /**
     * The JDK charset name for an upper-cased transliterator name, or null when there is none.
     */
    private static String charsetNameFor(String upper)
    {
        if (upper.startsWith("ISO8859-"))
            return "ISO-8859-" + upper.substring("ISO8859-".length());

        switch (upper)
        {
            // EBCDIC and PC code pages
            case "37": return "IBM037";
            case "500": return "IBM500";
            case "285": return "IBM285";
            case "850": return "IBM850";
            case "273": return "IBM273";
            case "280": return "IBM280";
            case "278": return "IBM278";
            case "297": return "IBM297";

            // Windows code pages
            case "1252": return "windows-1252";
            case "1253": return "windows-1253";

            // Japanese: every SJIS variant uses the MS932 bias table.
            case "EUCJP":
            case "EUC_JP_SOLARIS": return "EUC-JP";
            case "ORACLE_SJIS":
            case "MS932":
            case "CUSTOM_ICU_SJIS":
            case "CUSTOM_ICU_SJIS_MS932_BIAS":
            case "CUSTOM_ICU_SJISYEN_MS932_BIAS":
            case "CUSTOM_ICU_SJISTILDE_MS932_BIAS": return "windows-31j";

            // Korean and Chinese
            case "EUC_KR": return "EUC-KR";
            case "MS949": return "x-windows-949";
            case "GBK": return "GBK";
            case "BIG5": return "Big5";

            case "UCS2": return "UTF-16BE";

            // ORA167 and ROMAN8 have no JDK equivalent.
            default: return null;
        }
    }

    /**
     * Encodes and decodes through a Charset; characters or bytes that cannot be mapped become the
     * charset's replacement.
     */
    static class CharsetTransliterator extends UtilTransliterator
    {
        private final Charset charset;

        CharsetTransliterator(Charset charset)
        {
            this.charset = charset;
        }

        public byte[] encode(String s) throws UtilException
        {
            return s.getBytes(charset);
        }

        public byte[] encode(char[] chars, int off, int len) throws UtilException
        {
            return new String(chars, off, len).getBytes(charset);
        }

        public String decode(byte[] bytes, int off, int len) throws UtilException
        {
            return new String(bytes, off, len, charset);
        }
    }
}
