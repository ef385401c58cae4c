package com.alnoro.jdbc.oracle;

/**
 * Oracle NUMBER bytes for an integer, with a length byte in front. Zero is 0x80. A positive value
 * has the exponent byte 0xC1 + (base-100 digits - 1) and each digit plus 1; a negative value has
 * 0x3E - (digits - 1), each digit as 101 minus it, and a trailing 102.
 */
public class OracleVNU
{
    /**
     * Writes the bytes at offset and returns how many were written, the length byte included.
     */
    public static int convertIntToVNU(byte[] buffer, int offset, int value)
    {
        if (value == 0) {
            buffer[offset] = 1;
            buffer[offset + 1] = (byte) 0x80;
            return 2;
        }
        boolean negative = value < 0;
        long magnitude = Math.abs((long) value);
        int[] digits = new int[6];
        int n = 0;
        for (long v = magnitude; v != 0; v /= 100)
            digits[n++] = (int) (v % 100);
        int exponent = n - 1;
        int last = 0;
        while (digits[last] == 0)
            last++;
        int pos = offset + 1;
        buffer[pos++] = (byte) (negative ? 0x3E - exponent : 0xC1 + exponent);
        for (int i = n - 1; i >= last; i--)
            buffer[pos++] = (byte) (negative ? 101 - digits[i] : digits[i] + 1);
        if (negative && pos - offset - 1 < 21)
            buffer[pos++] = 102;
        buffer[offset] = (byte) (pos - offset - 1);
        return pos - offset;
    }
}
