package com.alnoro.jdbc.oracle;

import com.alnoro.oracleutil.UtilTransliterator;

/**
 * A described column: name, Oracle type, size (precision), scale, nullability, character set
 * details, and the bytes of its value in the last row read.
 */
public class OracleColumn
{
    public int type;
    public String name;
    public int precision;
    public int scale;
    public boolean nullable;
    public int charLength;
    public int charsetId;
    public int charsetForm;
    public byte[] data;
    UtilTransliterator transliterator;

    public OracleColumn(int type, String name, int size, byte nullAllowed, int csize, short scale, byte ncsid,
                        short csid, byte form, OracleImplConnection conn, UtilTransliterator trans)
    {
        this.type = type;
        this.name = name;
        this.precision = size;
        this.nullable = nullAllowed != 0;
        this.charLength = csize;
        this.scale = scale;
        this.charsetId = csid;
        this.charsetForm = form;
        this.transliterator = trans;
    }
}
