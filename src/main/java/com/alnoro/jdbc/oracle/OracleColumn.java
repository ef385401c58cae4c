package com.alnoro.jdbc.oracle;

import com.alnoro.oracleutil.UtilTransliterator;

/**
 * A described column: name, Oracle type, size (precision), and the bytes of its value in the last
 * row read.
 */
public class OracleColumn
{
    public int type;
    public String name;
    public int precision;
    public byte[] data;

    public OracleColumn(int type, String name, int size, byte nullAllowed, int csize, short scale, byte ncsid,
                        short csid, byte form, OracleImplConnection conn, UtilTransliterator trans)
    {
        this.type = type;
        this.name = name;
        this.precision = size;
    }
}
