package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

/**
 * Carries TTC messages in DATA packets: messages are appended to the request, sent together, and
 * the reply is read message by message. Break markers from the server are answered with a reset.
 */
public class OracleNet8NSPTDAPacket
{
    public OracleDataProvider reader;
    private OracleDataConsumer writer;
    private OracleNet8Communication comm;
    private int sequence = 0;
    public boolean connectionWasAbortedByServer = false;

    public OracleNet8NSPTDAPacket(OracleNet8Communication comm)
    {
        this.comm = comm;
        reader = comm.getReader();
        writer = comm.getWriter();
    }

    public void appendTTISubPacket(TTIDataPacket packet) throws SQLException
    {
        writer.writeByte((byte) packet.TTCCode);
        if (packet instanceof TTIFUNDataPacket) {
            writer.writeByte((byte) ((TTIFUNDataPacket) packet).FUNCode);
            sequence = sequence % 255 + 1;
            writer.writeByte((byte) sequence);
        }
        try {
            packet.streamOut(writer);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08S01");
        }
    }

    public void sendRequest() throws SQLException
    {
        try {
            writer.flush();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08S01");
        }
    }

    public void sendRequestNoReply() throws SQLException
    {
        sendRequest();
    }

    /**
     * Reads the first packet of the reply and skips its data flags. A server that closes the
     * connection instead sets connectionWasAbortedByServer.
     */
    public void receiveReply() throws SQLException
    {
        try {
            reader.receive();
            if (reader.getNSPacketType() == OracleNet8Communication.NSPTMK) {
                CheckAndProcessMarkerPacket(writer);
                reader.receive();
            }
            if (reader.getNSPacketType() != OracleNet8Communication.NSPTDA)
                throw comm.exceptions.getException(7002, "08001");
            reader.readByte();
            reader.readByte();
        } catch (UtilException e) {
            if (reader.endOfStream) {
                connectionWasAbortedByServer = true;
                return;
            }
            throw comm.exceptions.getException(e, "08S01");
        }
    }

    /**
     * Returns the code of the next message in the reply, or -1 when the reply has no more.
     */
    public int getNextTTCCode() throws SQLException
    {
        try {
            if (reader.atEndOfData())
                return -1;
            return reader.readByte();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08S01");
        }
    }

    public void getNextNextTTISubpacket(TTIDataPacket packet) throws SQLException
    {
        try {
            packet.streamIn(reader);
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08S01");
        }
    }

    /**
     * When the current packet is a break marker, answers with a reset marker and reads up to the
     * server's reset, so that the error reply comes next.
     */
    public void CheckAndProcessMarkerPacket(OracleDataConsumer consumer) throws SQLException
    {
        try {
            if (reader.getNSPacketType() != OracleNet8Communication.NSPTMK)
                return;
            consumer.sendMarker(2);
            while (reader.getNSPacketType() != OracleNet8Communication.NSPTMK || reader.getMarkerType() != 2)
                reader.receive();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e, "08S01");
        }
    }
}
