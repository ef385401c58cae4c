/*
 * Combines one address, its connect data and an SDU size into a descriptor, and writes the full
 * DESCRIPTION connect string. Descriptors come from separate settings, from an address list walk,
 * or from a redirect that replaces only the address.
 */
package com.alnoro.jdbc.oracle.tns;

import com.alnoro.jdbc.oraclebase.BaseExceptions;
import com.alnoro.oracleutil.UtilDebug;

import java.sql.SQLException;
import java.util.ArrayList;

public class TnsConnectDescriptor {

  private static String footprint = "$Revision:   1.3.1.1  $";

  private TnsAddress m_address;
  private TnsConnectData m_connectData;
  private int m_SDUSize;

  /**
   * Defaults and validation come from TnsAddress and TnsConnectData, so a bad server type throws
   * SQLException before the SDU size is stored.
   */
  public TnsConnectDescriptor (String host,
                               String port,
                               String serviceName,
                               String sid,
                               String serverType,
                               String UR,
                               int SDUSize,
                               BaseExceptions baseExceptions)
                               throws SQLException {

      this.m_address = new TnsAddress(host, port);

      this.m_connectData = new TnsConnectData(serviceName, sid, serverType, 
           UR, baseExceptions);
      this.m_SDUSize = SDUSize;
  }

  // keeps the old connect data and SDU size, takes the address from a redirect connect string
  public TnsConnectDescriptor (TnsConnectDescriptor oldDescriptor,
                               String redirectConnectString) {
      // The connect data object is shared with the old descriptor, not copied.
      this.m_connectData = oldDescriptor.getConnectData();
      this.m_SDUSize = oldDescriptor.m_SDUSize;
      TnsValueInfo vi = new TnsValueInfo(
                                TnsValueInfo.StripParens(redirectConnectString));
      if (vi.Equals("ADDRESS")) {
          this.m_address = new TnsAddress(vi);
      }
      else if (vi.Equals("DESCRIPTION")) {
          TnsDescription description = new TnsDescription(vi);
          ArrayList addresses = description.getAddressList();
          // The DESCRIPTION form must hold exactly one address, and that first entry becomes the
          // address.
          UtilDebug.DDTek_assert("Only one address expected in DESCRIPTION",
                              addresses.size() == 1);
          this.m_address = (TnsAddress)addresses.get(0);
      }
      else {
          // If the assertion does not stop execution, m_address stays null.
          UtilDebug.DDTek_assert("Unexpected redirect connect string", false);
      }
  }

  TnsConnectDescriptor (TnsAddress address,
                        TnsConnectData connectData,
                        int SDUSize) {
    this.m_address = address;
    this.m_connectData = connectData;
    this.m_SDUSize = SDUSize;
  }

  public int getSDUSize() { return this.m_SDUSize; }
  public TnsAddress getAddress() { return this.m_address; }
  public TnsConnectData getConnectData() { return this.m_connectData; }

  // builds the DESCRIPTION connect string from the address, connect data and CID
  public String getConnectString(TnsCID CID) {
    // The order matters. TnsAddress closes its own clause, TnsConnectData leaves CONNECT_DATA
    // open, the CID string closes it, and the last parenthesis closes DESCRIPTION, giving
    // (DESCRIPTION=(ADDRESS=...)(CONNECT_DATA=...(CID=...))).
    StringBuffer ret_buf = new StringBuffer("(DESCRIPTION=");
    ret_buf.append(this.m_address);
    ret_buf.append(this.m_connectData);
    ret_buf.append(CID);
    ret_buf.append(")");
    return ret_buf.toString();
  }
}
