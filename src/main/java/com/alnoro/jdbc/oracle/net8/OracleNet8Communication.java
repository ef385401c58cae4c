package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleImplConnection;
import com.alnoro.jdbc.oraclebase.BaseExceptions;
import com.alnoro.jdbc.oraclebase.BaseWarnings;
import com.alnoro.oracleutil.UtilException;
import com.alnoro.oracleutil.UtilTransliterator;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;

/**
 * The TNS transport of one socket: it sends and receives whole TNS packets (8-byte header: length,
 * packet checksum, type, flags, header checksum) and hands out the reader and writer that the TTC
 * packets use.
 */
public class OracleNet8Communication
{
    public static final int NSPTCN = 1;
    public static final int NSPTDA = 6;
    public static final int NSPTMK = 12;

    public Socket socket;
    public BaseExceptions exceptions;
    public BaseWarnings warnings;
    public UtilTransliterator transliterator;
    public UtilTransliterator transliteratorForNationalCharset;
    OracleImplConnection implConn;
    int maxPacketSize;

    private InputStream input;
    private OutputStream output;
    private OracleDataProvider reader;
    private OracleDataConsumer writer;

    public OracleNet8Communication(Socket socket, OracleImplConnection conn, int sdu,
                                   BaseExceptions exceptions, BaseWarnings warnings) throws SQLException
    {
        this.socket = socket;
        this.implConn = conn;
        this.maxPacketSize = sdu;
        this.exceptions = exceptions;
        this.warnings = warnings;
        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            throw exceptions.getException(e, "08S01");
        }
        reader = new OracleDataProvider(this);
        writer = new OracleDataConsumer(this);
    }

    public OracleDataProvider getReader()
    {
        return reader;
    }

    public OracleDataConsumer getWriter()
    {
        return writer;
    }

    public void setMaxPacketSize(int size)
    {
        maxPacketSize = size;
    }

    public void close()
    {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    // Sends one packet of the given type whose body is body[off, off + len).
    void sendPacket(int type, int flags, byte[] body, int off, int len) throws UtilException
    {
        int total = len + 8;
        byte[] packet = new byte[total];
        packet[0] = (byte) (total >> 8);
        packet[1] = (byte) total;
        packet[4] = (byte) type;
        packet[5] = (byte) flags;
        System.arraycopy(body, off, packet, 8, len);
        try {
            output.write(packet);
            output.flush();
        } catch (IOException e) {
            throw new UtilException(e.getMessage(), e);
        }
    }

    // Reads one whole packet, header included. An end of stream raises EOFException.
    byte[] receivePacket() throws IOException
    {
        byte[] header = new byte[8];
        readFully(header, 8);
        int length = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
        if (length < 8)
            throw new IOException("invalid TNS packet length " + length);
        byte[] packet = new byte[length];
        System.arraycopy(header, 0, packet, 0, 8);
        readFully(packet, length - 8, 8);
        return packet;
    }

    private void readFully(byte[] b, int len) throws IOException
    {
        readFully(b, len, 0);
    }

    private void readFully(byte[] b, int len, int off) throws IOException
    {
        int done = 0;
        while (done < len) {
            int n = input.read(b, off + done, len - done);
            if (n < 0)
                throw new EOFException("connection closed by the server");
            done += n;
        }
    }
}
