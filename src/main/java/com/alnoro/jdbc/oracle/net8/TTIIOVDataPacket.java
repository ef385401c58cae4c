/*
 * Reads a reply with TTC code 11 that describes bind columns: a flags byte, a 32-bit column count,
 * four skipped 16-bit fields, then one direction byte per column. Those bytes are copied into the
 * associated RXD's parameters when an RXD was given. Nothing is written out.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.jdbc.oracle.OracleInternalParameter;
import com.alnoro.oracleutil.UtilException;

import java.sql.SQLException;

public class TTIIOVDataPacket extends TTIDataPacket
{
  private static java.lang.String footprint = "$Revision:   3.7.2.0  $";

  public int Flags;
  public int NumColumns;
  private TTIRXDDataPacket m_associatedRXD;

  public TTIIOVDataPacket(TTIRXDDataPacket associatedRXD)
  {
    TTCCode = 11;
    m_associatedRXD = associatedRXD;
  }

  public void streamOut(OracleDataConsumer consumer) throws UtilException
  {
  }

  public void streamIn(OracleDataProvider provider) throws UtilException, SQLException
  {
    Flags = provider.readByte();
    // column count: low word first, then high word
    short lowWord = provider.readB2();
    // The mask stops the low word from sign-extending. For example, a low word of 0xFFFF with a
    // high word of 0 gives 65535 rather than -1.
    NumColumns = (provider.readB2() << 16) + (lowWord & 0xFFFF);
    provider.readB2();
    provider.readB2();
    provider.readB2();
    provider.readB2();
    OracleInternalParameter parameters[] = null;
    if(m_associatedRXD != null)
    {
      parameters = m_associatedRXD.getParameters().paramSet;
    }
    // Direction bytes are read even without an RXD to keep the stream aligned. The parameter array
    // must hold at least NumColumns entries.
    for(int i = 0; i < NumColumns; i++)
    {
      byte direction = provider.readByte();
      if(parameters != null)
      {
        parameters[i].setActualDirection(direction);
      }
    }
  }
}
