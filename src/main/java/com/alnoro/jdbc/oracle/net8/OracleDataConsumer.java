package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;
import com.alnoro.oracleutil.UtilTransliterator;

/**
 * Collects the TTC data of one request and sends it as DATA packets no larger than the SDU; the
 * last one carries the EOF flag.
 */
public class OracleDataConsumer
{
    private OracleNet8Communication comm;
    private UtilTransliterator transliterator;
    private UtilTransliterator transliteratorForNationalCharset;
    private byte[] buffer = new byte[512];
    private int count;

    public OracleDataConsumer(OracleNet8Communication comm)
    {
        this.comm = comm;
        transliterator = comm.transliterator;
        transliteratorForNationalCharset = comm.transliteratorForNationalCharset;
    }

    // The transport this writer sends on (the ANO packet reads the connection and host from it).
    OracleNet8Communication getCommunication()
    {
        return comm;
    }

    public UtilTransliterator getTransliterator()
    {
        return transliterator;
    }

    public void setTransliterator(UtilTransliterator t)
    {
        transliterator = t;
    }

    public void setTransliteratorForNationalCharacterSet(UtilTransliterator t)
    {
        transliteratorForNationalCharset = t;
    }

    public void writeByte(byte b)
    {
        if (count == buffer.length) {
            byte[] bigger = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, bigger, 0, count);
            buffer = bigger;
        }
        buffer[count++] = b;
    }

    public void writeBytes(byte[] b, int off, int len)
    {
        for (int i = 0; i < len; i++)
            writeByte(b[off + i]);
    }

    public void writeBoolean(boolean b)
    {
        writeByte(b ? (byte) 1 : (byte) 0);
    }

    public void writeZeros(int n)
    {
        for (int i = 0; i < n; i++)
            writeByte((byte) 0);
    }

    // One length byte (high bit set for a negative value), then the magnitude big-endian.
    private void writeUB(long value)
    {
        boolean negative = value < 0;
        long magnitude = negative ? -value : value;
        int len = 0;
        for (long v = magnitude; v != 0; v >>>= 8)
            len++;
        writeByte((byte) (negative ? 0x80 | len : len));
        for (int i = len - 1; i >= 0; i--)
            writeByte((byte) (magnitude >>> (8 * i)));
    }

    public void writeB2(short value)
    {
        writeUB(value);
    }

    public void writeB4(int value)
    {
        writeUB(value);
    }

    public void writeB8(long value)
    {
        writeUB(value);
    }

    public void writeCLR(byte[] b, int off, int len)
    {
        if (len <= 252) {
            writeByte((byte) len);
            writeBytes(b, off, len);
            return;
        }
        writeByte((byte) 0xFE);
        while (len > 0) {
            int chunk = Math.min(len, 252);
            writeByte((byte) chunk);
            writeBytes(b, off, chunk);
            off += chunk;
            len -= chunk;
        }
        writeByte((byte) 0);
    }

    // Raw text in the wire character set, without a length.
    public void writeString(String s) throws UtilException
    {
        byte[] b = transliterator.encode(s);
        writeBytes(b, 0, b.length);
    }

    /**
     * Sends what was collected as DATA packets and empties the buffer.
     */
    void flush() throws UtilException
    {
        int room = Math.max(comm.maxPacketSize - 10, 1);
        int off = 0;
        do {
            int len = Math.min(room, count - off);
            byte[] body = new byte[len + 2];
            if (off + len == count)
                body[1] = OracleDataProvider.DATA_EOF;
            System.arraycopy(buffer, off, body, 2, len);
            comm.sendPacket(OracleNet8Communication.NSPTDA, 0, body, 0, body.length);
            off += len;
        } while (off < count);
        count = 0;
    }

    // Sends a MARKER packet: kind 1 break, 2 reset.
    void sendMarker(int kind) throws UtilException
    {
        byte[] body = {1, 0, (byte) kind};
        comm.sendPacket(OracleNet8Communication.NSPTMK, 0, body, 0, body.length);
    }
}
