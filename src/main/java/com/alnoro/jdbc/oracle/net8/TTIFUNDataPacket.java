package com.alnoro.jdbc.oracle.net8;

/**
 * A function call: after the TTC code come the function code and a sequence number.
 */
public abstract class TTIFUNDataPacket extends TTIDataPacket
{
    public int FUNCode;
}
