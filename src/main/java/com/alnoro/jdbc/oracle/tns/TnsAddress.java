/*
 * Holds one network address: protocol, host and port. It is built either from separate host and
 * port strings or from a parsed ADDRESS value. toString writes it back as an ADDRESS clause, but
 * only for TCP and TCPS.
 */
package com.alnoro.jdbc.oracle.tns;

import java.util.ArrayList;

public class TnsAddress {

  private static String footprint = "$Revision:   1.2.1.0  $";
  public static int TNSPROTOCOL_TCP = 0;
  public static int TNSPROTOCOL_TCPS = 1;
  public static int TNSPROTOCOL_IPC = 2;
  public static int TNSPROTOCOL_NMP = 3;
  public static int TNSPROTOCOL_NONE = 4;

  private int m_protocol = TNSPROTOCOL_NONE;

  private int m_port = 1521;
  private String m_host = "";

  /**
   * A null or empty host becomes localhost and a null or empty port becomes 1521, while a
   * non-numeric port makes Integer.parseInt throw NumberFormatException. The protocol is TCP in
   * every case.
   */
  TnsAddress (String host, String port) {
    m_host = host == null || host.length() == 0? "localhost" : host;
    m_port = port == null || port.length() == 0? 1521 : Integer.parseInt(port);
    m_protocol = TNSPROTOCOL_TCP;
  }

  /**
   * Unknown keys are skipped and a repeated key overwrites the earlier one. A PROTOCOL value other
   * than the four listed leaves NONE, and a missing HOST or PORT keeps the field defaults of an
   * empty host and 1521.
   */
  TnsAddress (TnsValueInfo vi) {
    ArrayList values = vi.getValues();
    int numValues = values.size();
    for (int i = 0; i < numValues; ++i) {
      TnsValueInfo cur_vi = new TnsValueInfo((String)values.get(i));
      if (cur_vi.Equals("PROTOCOL")) {
        if (cur_vi.ValueEquals("TCP")) {
          this.m_protocol = TNSPROTOCOL_TCP;
        }
        else if (cur_vi.ValueEquals("TCPS")) {
          this.m_protocol = TNSPROTOCOL_TCPS;
        }
        else if (cur_vi.ValueEquals("IPC")) {
          this.m_protocol = TNSPROTOCOL_IPC;
        }
        else if (cur_vi.ValueEquals("NMP")) {
          this.m_protocol = TNSPROTOCOL_NMP;
        }
      }
      else if (cur_vi.Equals("PORT")) {
        this.m_port = Integer.parseInt(cur_vi.getValue());
      }
      else if (cur_vi.Equals("HOST")) {
        this.m_host = cur_vi.getValue();
      }
    }
  }

  public int getPort() { return this.m_port; }
  public String getHost() { return this.m_host; }
  public int getProtocol() { return this.m_protocol; }

  public String toString() {
    StringBuffer ret_buf = new StringBuffer();

    // no other protocols supported at this point
    if (m_protocol == TNSPROTOCOL_TCP || m_protocol == TNSPROTOCOL_TCPS) {
      // For every other protocol the result is the empty string, so no ADDRESS clause is produced.
      ret_buf.append("(ADDRESS=(PROTOCOL=tcp)" +
                     "(PORT=" + this.m_port + ")" +
                     "(HOST=" + this.m_host + "))");
    }
    return ret_buf.toString();
  }

}
