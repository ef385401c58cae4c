package com.alnoro.oracleutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A single-byte transliterator built from a plain mapping table. Each line of the table reads
 * "0xBB 0xUUUU" (a byte value, then the Unicode code point it stands for); text after '#' is a
 * comment and blank lines are ignored. The table is looked up on the classpath first, then as a
 * file system path.
 */
public class UtilTransliteratorUsingICUTable extends UtilTransliterator
{
    private static final char UNMAPPED_CHAR = '\uFFFD';
    private static final byte UNMAPPED_BYTE = (byte) '?';

    // byte value -> character; UNMAPPED_CHAR where the table has no entry
    private final char[] byteToChar = new char[256];
    // character -> byte value; the first table line for a character wins
    private final HashMap<Character, Byte> charToByte = new HashMap<>();

    public UtilTransliteratorUsingICUTable(String tableName) throws UtilException
    {
        if (tableName == null)
            throw new UtilException("No mapping table name given");

        java.util.Arrays.fill(byteToChar, UNMAPPED_CHAR);

        InputStream in = UtilTransliteratorUsingICUTable.class.getResourceAsStream("/" + tableName);
        try
        {
            if (in == null)
            {
                File f = new File(tableName);
                if (!f.isFile())
                    throw new UtilException("Mapping table " + tableName + " not found");
                in = new FileInputStream(f);
            }
            load(in, tableName);
        }
        catch (IOException e)
        {
            throw new UtilException("Cannot read mapping table " + tableName, e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // nothing to do
                }
            }
        }
    }

    private void load(InputStream in, String tableName) throws IOException, UtilException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        String line;
        int lineNumber = 0;
        int entries = 0;
        while ((line = reader.readLine()) != null)
        {
            lineNumber++;
            int hash = line.indexOf('#');
            if (hash >= 0)
                line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty())
                continue;

            String[] parts = line.split("\\s+");
            int b = (parts.length == 2) ? parseHex(parts[0]) : -1;
            int c = (parts.length == 2) ? parseHex(parts[1]) : -1;
            if (b < 0 || b > 0xFF || c < 0 || c > 0xFFFF)
                throw new UtilException("Mapping table " + tableName + ": cannot parse line " + lineNumber);

            byteToChar[b] = (char) c;
            Character ch = Character.valueOf((char) c);
            if (!charToByte.containsKey(ch))
                charToByte.put(ch, Byte.valueOf((byte) b));
            entries++;
        }
        if (entries == 0)
            throw new UtilException("Mapping table " + tableName + " has no entries");
    }

    // Parses "0x" followed by hex digits; -1 when the token has another form.
    private static int parseHex(String token)
    {
        if (token.length() < 3 || token.length() > 10 || !(token.startsWith("0x") || token.startsWith("0X")))
            return -1;
        try
        {
            return Integer.parseInt(token.substring(2), 16);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public byte[] encode(String s) throws UtilException
    {
        return encode(s.toCharArray(), 0, s.length());
    }

    public byte[] encode(char[] chars, int off, int len) throws UtilException
    {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++)
        {
            Byte b = charToByte.get(Character.valueOf(chars[off + i]));
            out[i] = (b != null) ? b.byteValue() : UNMAPPED_BYTE;
        }
        return out;
    }

    public String decode(byte[] bytes, int off, int len) throws UtilException
    {
        char[] out = new char[len];
        for (int i = 0; i < len; i++)
            out[i] = byteToChar[bytes[off + i] & 0xFF];
        return new String(out);
    }
}
