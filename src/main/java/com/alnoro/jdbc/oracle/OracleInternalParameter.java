package com.alnoro.jdbc.oracle;

import com.alnoro.oracleutil.UtilTransliterator;

/**
 * One bind of an internal call: its Oracle type, size and direction, the native bytes sent, and
 * the bytes the server returns for an OUT bind.
 */
public class OracleInternalParameter
{
    public static final int DIRECTION_OUT = 16;
    public static final int DIRECTION_IN = 32;

    public int m_type;
    public int m_maxLength;
    public int m_charsetForm = 1;
    public int m_direction = DIRECTION_IN;
    public byte[] m_nativeDataIn;
    public int m_nativeDataInLength;
    public byte[] m_nativeDataOut;
    UtilTransliterator m_transliterator;

    /**
     * Type, precision, scale, maximum length, charset form (0 means 1, the database set) and
     * flags; precision, scale and flags are not sent.
     */
    public void setInfo(int type, int precision, int scale, int maxLength, int charsetForm, int flags,
                        UtilTransliterator transliterator)
    {
        m_type = type;
        m_maxLength = maxLength;
        m_charsetForm = charsetForm == 0 ? 1 : charsetForm;
        m_transliterator = transliterator;
    }

    // The direction the server reports for the bind in an IOV message.
    public void setActualDirection(byte direction)
    {
        m_direction = direction;
    }

    /**
     * The value returned for the bind: the raw bytes for RAW (24), otherwise the text.
     */
    public Object getOutputValue(int row, Object unused) throws com.alnoro.oracleutil.UtilException
    {
        if (m_nativeDataOut == null || m_type == 24)
            return m_nativeDataOut;
        return m_transliterator.decode(m_nativeDataOut, 0, m_nativeDataOut.length);
    }
}
