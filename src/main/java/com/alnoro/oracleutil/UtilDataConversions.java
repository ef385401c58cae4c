package com.alnoro.oracleutil;

/**
 * Byte conversions used by the driver.
 */
public class UtilDataConversions
{
    private static final byte[] HEX_DIGITS =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Writes each input byte as two upper-case hex ASCII bytes, out[2i] for the high nibble and
     * out[2i+1] for the low one. Bytes of out past 2 * in.length are left as they are.
     */
    public static void bArray2Nibbles(byte[] in, byte[] out)
    {
        for (int i = 0; i < in.length; i++)
        {
            out[2 * i] = HEX_DIGITS[(in[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX_DIGITS[in[i] & 0x0F];
        }
    }
}
