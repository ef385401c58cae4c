// Part of the stand-in server for the driver's tests: TNS packets and the TTC reader and writer.
package com.alnoro.standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The stand-in's own encoder and decoder: TNS packets with an 8-byte header, and
 * the TTC primitives inside DATA packets (B2/B4/B8 with a length byte, CLR, VCS, raw bytes).
 */
final class StandInWire
{
    static final int CONNECT = 1, ACCEPT = 2, REFUSE = 4, REDIRECT = 5, DATA = 6, RESEND = 11, MARKER = 12;
    static final int DATA_EOF = 0x40;

    private StandInWire()
    {
    }

    /** One TNS packet: its type and its body (after the 8-byte header). */
    static final class Packet
    {
        int type;
        byte[] body;
    }

    /** Reads one packet; null when the peer closed the socket between packets. */
    static Packet read(InputStream in) throws IOException
    {
        byte[] header = new byte[8];
        int first = in.read();
        if (first < 0)
            return null;
        header[0] = (byte) first;
        readFully(in, header, 1, 7);
        int length = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
        if (length < 8)
            throw new IOException("invalid TNS packet length " + length);
        Packet p = new Packet();
        p.type = header[4];
        p.body = new byte[length - 8];
        readFully(in, p.body, 0, p.body.length);
        return p;
    }

    static void write(OutputStream out, int type, byte[] body, int off, int len) throws IOException
    {
        byte[] packet = new byte[len + 8];
        packet[0] = (byte) (packet.length >> 8);
        packet[1] = (byte) packet.length;
        packet[4] = (byte) type;
        System.arraycopy(body, off, packet, 8, len);
        out.write(packet);
        out.flush();
    }

    /** Sends TTC bytes as DATA packets of at most sdu bytes; the last carries the EOF flag. */
    static void writeData(OutputStream out, byte[] ttc, int sdu) throws IOException
    {
        int room = Math.max(sdu - 10, 1);
        int off = 0;
        do {
            int len = Math.min(room, ttc.length - off);
            byte[] body = new byte[len + 2];
            if (off + len == ttc.length)
                body[1] = (byte) DATA_EOF;
            System.arraycopy(ttc, off, body, 2, len);
            write(out, DATA, body, 0, body.length);
            off += len;
        } while (off < ttc.length);
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException
    {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0)
                throw new EOFException("socket closed inside a TNS packet");
            off += n;
            len -= n;
        }
    }

    /** Reads TTC primitives from the bytes of one request. */
    static final class Reader
    {
        private final byte[] b;
        private int pos;

        Reader(byte[] b)
        {
            this.b = b;
        }

        boolean more()
        {
            return pos < b.length;
        }

        /** The byte ahead positions further on, or -1 past the end. */
        int peek(int ahead)
        {
            return pos + ahead < b.length ? b[pos + ahead] & 0xff : -1;
        }

        int u8()
        {
            if (pos >= b.length)
                throw new IllegalStateException("request ends early");
            return b[pos++] & 0xff;
        }

        byte[] raw(int n)
        {
            if (n < 0 || pos + n > b.length)
                throw new IllegalStateException("request ends early");
            byte[] out = Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return out;
        }

        long ub(int maxLen)
        {
            int len = u8();
            boolean negative = (len & 0x80) != 0;
            len &= 0x7f;
            if (len > maxLen)
                throw new IllegalStateException("integer length " + len);
            long v = 0;
            for (int i = 0; i < len; i++)
                v = (v << 8) | u8();
            return negative ? -v : v;
        }

        int b2()
        {
            return (int) ub(2);
        }

        int b4()
        {
            return (int) ub(4);
        }

        long b8()
        {
            return ub(8);
        }

        int le16()
        {
            return u8() | (u8() << 8);
        }

        byte[] clr()
        {
            int len = u8();
            if (len == 0xFE) {
                ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                int chunk;
                while ((chunk = u8()) != 0)
                    chunks.write(raw(chunk), 0, chunk);
                return chunks.toByteArray();
            }
            return raw(len == 0xFF ? 0 : len);
        }

        /** Bytes up to (not including) the next 0, which is skipped. */
        byte[] untilZero()
        {
            int start = pos;
            while (u8() != 0) {
            }
            return Arrays.copyOfRange(b, start, pos - 1);
        }
    }

    /** Collects the TTC bytes of one reply. */
    static final class Writer
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer u8(int v)
        {
            out.write(v);
            return this;
        }

        Writer raw(byte[] b)
        {
            out.write(b, 0, b.length);
            return this;
        }

        Writer ub(long v)
        {
            boolean negative = v < 0;
            long m = negative ? -v : v;
            int len = 0;
            for (long x = m; x != 0; x >>>= 8)
                len++;
            out.write(negative ? 0x80 | len : len);
            for (int i = len - 1; i >= 0; i--)
                out.write((int) (m >>> (8 * i)));
            return this;
        }

        Writer b2(int v)
        {
            return ub(v);
        }

        Writer b4(int v)
        {
            return ub(v);
        }

        Writer le16(int v)
        {
            return u8(v & 0xff).u8((v >> 8) & 0xff);
        }

        Writer clr(byte[] b)
        {
            if (b.length <= 252)
                return u8(b.length).raw(b);
            u8(0xFE);
            for (int off = 0; off < b.length; off += 252) {
                int chunk = Math.min(252, b.length - off);
                out.write(chunk);
                out.write(b, off, chunk);
            }
            return u8(0);
        }

        Writer vcs(byte[] b)
        {
            b4(b.length);
            return b.length > 0 ? clr(b) : this;
        }

        byte[] bytes()
        {
            return out.toByteArray();
        }
    }
}
