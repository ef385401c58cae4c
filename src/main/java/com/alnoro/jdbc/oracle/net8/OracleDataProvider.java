package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;
import com.alnoro.oracleutil.UtilTransliterator;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads TTC data out of the TNS packets of one connection. A DATA packet starts with two flag
 * bytes; without the EOF flag (0x40) the data goes on in the next DATA packet, which is fetched
 * when a read runs past the current one.
 */
public class OracleDataProvider
{
    static final int DATA_EOF = 0x40;

    UtilTransliterator transliterator;
    UtilTransliterator transliteratorForNationalCharset;
    private OracleNet8Communication comm;
    private byte[] packet = new byte[0];
    private int pos;
    private int packetType;
    private int dataFlags;
    boolean endOfStream;

    public OracleDataProvider(OracleNet8Communication comm)
    {
        this.comm = comm;
        transliterator = comm.transliterator;
        transliteratorForNationalCharset = comm.transliteratorForNationalCharset;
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

    /**
     * Reads the next packet; the reads then start at its body, before the data flags of a DATA
     * packet.
     */
    public void receive() throws UtilException
    {
        try {
            packet = comm.receivePacket();
        } catch (EOFException e) {
            endOfStream = true;
            throw new UtilException(e.getMessage(), e);
        } catch (IOException e) {
            throw new UtilException(e.getMessage(), e);
        }
        pos = 8;
        packetType = packet[4];
        dataFlags = DATA_EOF;
        if (packetType == OracleNet8Communication.NSPTDA && packet.length >= 10)
            dataFlags = ((packet[8] & 0xff) << 8) | (packet[9] & 0xff);
    }

    public void receivePacket() throws UtilException
    {
        receive();
    }

    public int getNSPacketType()
    {
        return packetType;
    }

    // Marker kind of the current MARKER packet: 1 break, 2 reset.
    int getMarkerType()
    {
        return packet.length > 10 ? packet[10] : 0;
    }

    // True once the current reply is exhausted.
    boolean atEndOfData()
    {
        return pos >= packet.length && (dataFlags & DATA_EOF) != 0;
    }

    private void ensure() throws UtilException
    {
        while (pos >= packet.length) {
            if (packetType != OracleNet8Communication.NSPTDA || (dataFlags & DATA_EOF) != 0)
                throw new UtilException("read past the end of the reply");
            receive();
            pos += 2;
        }
    }

    public byte readByte() throws UtilException
    {
        ensure();
        return packet[pos++];
    }

    public void readBytes(byte[] b, int off, int len) throws UtilException
    {
        for (int i = 0; i < len; i++)
            b[off + i] = readByte();
    }

    private long readUB(int maxLen) throws UtilException
    {
        int len = readByte() & 0xff;
        boolean negative = (len & 0x80) != 0;
        len &= 0x7f;
        if (len > maxLen)
            throw new UtilException("invalid integer length " + len);
        long value = 0;
        for (int i = 0; i < len; i++)
            value = (value << 8) | (readByte() & 0xff);
        return negative ? -value : value;
    }

    public short readB2() throws UtilException
    {
        return (short) readUB(2);
    }

    public int readB4() throws UtilException
    {
        return (int) readUB(4);
    }

    public long readB8() throws UtilException
    {
        return readUB(8);
    }

    public int readInt16Little() throws UtilException
    {
        return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
    }

    public int readInt32Little() throws UtilException
    {
        return readInt16Little() | (readInt16Little() << 16);
    }

    /**
     * Reads a CLR: a length byte and the bytes, or 0xFE, chunks and a 0. The expected length is
     * not needed, because the form carries its own.
     */
    public byte[] readCLR(int expectedLength) throws UtilException
    {
        int len = readByte() & 0xff;
        if (len == 0xFE) {
            java.io.ByteArrayOutputStream chunks = new java.io.ByteArrayOutputStream();
            int chunk;
            while ((chunk = readByte() & 0xff) != 0) {
                byte[] b = new byte[chunk];
                readBytes(b, 0, chunk);
                chunks.write(b, 0, chunk);
            }
            return chunks.toByteArray();
        }
        if (len == 0xFF)
            len = 0;
        byte[] b = new byte[len];
        readBytes(b, 0, len);
        return b;
    }

    public byte[] readVCS() throws UtilException
    {
        int len = readB4();
        if (len <= 0)
            return new byte[0];
        return readCLR(len);
    }

    // Reads length raw bytes and decodes them with the wire transliterator.
    public String readString(int length) throws UtilException
    {
        byte[] b = new byte[length];
        readBytes(b, 0, length);
        return transliterator.decode(b, 0, length);
    }
}
