/*
 * Protocol negotiation packet with TTC code 1. streamOut sends the client version bytes and a
 * zero-terminated client string. streamIn parses the server version, string, character set and
 * flags, and skips the charset elements. It then reads a length-prefixed block from which the
 * national character set id is taken and, for server version 6 or later, two more byte blocks,
 * each prefixed with a one-byte length.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

public class TTIPRODataPacket extends TTIDataPacket
{
  private static java.lang.String footprint = "$Revision:   3.8.1.1  $";
  private byte[] proCliVerTTC9 = {6, 5, 4, 3, 2, 1, 0};
  private byte[] proCliStrTTC9 = {0x4a, 0x61, 0x76, 0x61, 0x5f, 0x54, 0x54, 0x43, 0x2d, 0x38, 0x2e, 0x32, 0x2e, 0x30, 0};
  public short originalReportedOraNCharset = 0;
  public int proSrvVer;
  public String proSrvStr;
  public int srvCharSet;
  public int srvFlags;
  public int noCharSetElems;
  public byte[] charSetElems;
  	byte dataBytesForProSrvVer6[];
  	byte serverRuntimeCapabilities[];

  public TTIPRODataPacket()
  {
    TTCCode = 1;
  }

  public byte[] getDataBytesForProSrvVer6()
  {
    return (dataBytesForProSrvVer6);
  }

  public void streamOut(OracleDataConsumer consumer) throws UtilException
  {
    consumer.writeBytes(proCliVerTTC9, 0, proCliVerTTC9.length);
    consumer.writeBytes(proCliStrTTC9, 0, proCliStrTTC9.length);
  }

  public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
  {
    proSrvVer = provider.readByte();
    provider.readByte();
    proSrvStr = readNullTerminatedString(provider);
    // Little-endian, unlike the big-endian block length read below.
    srvCharSet = provider.readInt16Little();
    srvFlags = provider.readByte();
    noCharSetElems = provider.readInt16Little();
    for(int i = 0; i < noCharSetElems; i++)
    {
      provider.readByte();
      provider.readInt32Little();
    }

    int fdoLength = (provider.readByte() & 255) * 256 + (provider.readByte() & 255);
    if(fdoLength < 0)
    {
      throw new SQLException("Invalid protocol negotiation data length: " + fdoLength);
    }
    // The buffer holds at least 100 bytes so that fdo[5] and fdo[6] exist even for a short block;
    // bytes past fdoLength stay zero.
    byte fdo[] = new byte[Math.max(fdoLength, 100)];
    provider.readBytes(fdo, 0, fdoLength);
    // Uses signed byte values. For example, 3 and 4 give 16, and the id is then taken big-endian
    // from fdo[16] and fdo[17]; the check keeps both indexes inside the buffer.
    int ncharsetOffset = fdo[5] + fdo[6] + 5 + 4;
    if(ncharsetOffset < 0 || ncharsetOffset + 1 >= fdo.length)
    {
      throw new SQLException("Invalid protocol negotiation data offset: " + ncharsetOffset);
    }
    originalReportedOraNCharset = (short)(((fdo[ncharsetOffset] & 255) << 8) + (fdo[ncharsetOffset + 1] & 255));
    if(proSrvVer >= 6)
    {
      byte length = provider.readByte();
      dataBytesForProSrvVer6 = new byte[length];
      provider.readBytes(dataBytesForProSrvVer6, 0, length);
      length = provider.readByte();
      serverRuntimeCapabilities = new byte[length];
      provider.readBytes(serverRuntimeCapabilities, 0, length);
    }
  }

  private String readNullTerminatedString(OracleDataProvider provider) throws UtilException, SQLException
  {
    StringBuffer buffer = new StringBuffer(40);
    // Each byte is masked to unsigned and mapped straight to a char with no charset decoding. The
    // loop stops at the first zero, which it consumes.
    short ch = (short)(provider.readByte() & 255);
    while(ch != 0)
    {
      buffer.append((char)ch);
      ch = (short)(provider.readByte() & 255);
    }
    return (buffer.toString());
  }
}
