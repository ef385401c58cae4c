/*
 * Holds the CONNECT_DATA part of a descriptor: service name, SID, UR, server type and other keys.
 * One constructor validates separate connection settings and the other reads a parsed CONNECT_DATA
 * value. toString writes the fields that are set back out in a fixed order.
 */
package com.alnoro.jdbc.oracle.tns;

import com.alnoro.jdbc.oraclebase.BaseExceptions;

import java.sql.SQLException;
import java.util.ArrayList;

public class TnsConnectData {

  private static String footprint = "$Revision:   1.4.1.1  $";

  /**
   * DEFAULT means toString writes no SERVER key.
   */
  public static int TNSSERVERTYPE_SHARED = 0;
  public static int TNSSERVERTYPE_DEDICATED = 1;
  public static int TNSSERVERTYPE_DEFAULT = 2;

  /**
   * String fields start empty rather than null because toString tests their length to decide what
   * to write.
   */
  private String m_serviceName = "";

  private String m_UR = "";

  private String m_sid = "";
  private int m_serverType = TNSSERVERTYPE_DEFAULT;
  private TnsFailoverMode m_failoverMode;
  private String m_globalName = "";
  private boolean m_hs = false;
  private String m_instanceName = "";
  private String m_rdbDatabase = "";


  /**
   * Server type matching ignores case, so dedicated and Shared are both accepted. Any other
   * non-empty value throws the exception that baseExceptions builds for code 7020 with SQLState
   * 08001.
   */
  public TnsConnectData (String serviceName,
                         String sid,
                         String serverType,
                         String UR,
                         BaseExceptions baseExceptions) throws SQLException {

    if (serverType == null || serverType.length() == 0) {
      this.m_serverType = TNSSERVERTYPE_DEFAULT;
    }
    else if (serverType.equalsIgnoreCase("DEDICATED")) {
      this.m_serverType = TNSSERVERTYPE_DEDICATED;
    }
    else if (serverType.equalsIgnoreCase("SHARED")) {
      this.m_serverType = TNSSERVERTYPE_SHARED;
    }
    else {
      throw baseExceptions.getException(7020, "08001");
    }

    if ((sid == null || sid.length() == 0) &&
        (serviceName == null || serviceName.length() == 0)) {
      // This default is used only when both the SID and the service name are null or empty. A
      // given service name leaves the SID empty, so toString writes just one of the two.
      this.m_sid = "ORCL";  // DEFAULT
    }
    else {
      // a service name takes precedence over the SID
      if (serviceName != null && serviceName.length() > 0) {
        this.m_serviceName = serviceName;
      }
      else {
        this.m_sid = sid;
      }
    }

    if (UR != null && UR.length() > 0) {
      this.m_UR = UR;
    }
  }

  /**
   * Unknown keys are ignored, a repeated key overwrites the earlier value, and a SERVER value
   * other than SHARED or DEDICATED keeps the default. Unlike the public constructor, nothing here
   * is validated or defaulted, so SID and SERVICE_NAME can both be set.
   */
  TnsConnectData (TnsValueInfo vi) {
    ArrayList values = vi.getValues();
    int numValues = values.size();
    for (int i = 0; i < numValues; ++i) {
      TnsValueInfo cur_vi = new TnsValueInfo((String)values.get(i));
      if (cur_vi.Equals("SID")) {
        this.m_sid = cur_vi.getValue();
      }
      else if (cur_vi.Equals("SERVICE_NAME")) {
        this.m_serviceName = cur_vi.getValue();
      }
      else if (cur_vi.Equals("UR")) {
        this.m_UR = cur_vi.getValue();
      }
      else if (cur_vi.Equals("SERVER")) {
        if (cur_vi.ValueEquals("SHARED")) {
          this.m_serverType = TNSSERVERTYPE_SHARED;
        }
        else if (cur_vi.ValueEquals("DEDICATED")) {
          this.m_serverType = TNSSERVERTYPE_DEDICATED;
        }
      }
      else if (cur_vi.Equals("FAILOVER_MODE")) {
        this.m_failoverMode = new TnsFailoverMode(cur_vi);
      }
      else if (cur_vi.Equals("GLOBAL_NAME")) {
        this.m_globalName = cur_vi.getValue();
      }
      else if (cur_vi.Equals("RDB_DATABASE")) {
        this.m_rdbDatabase = cur_vi.getValue();
      }
      else if (cur_vi.Equals("INSTANCE_NAME")) {
        this.m_instanceName = cur_vi.getValue();
      }
      else if (cur_vi.Equals("HS")) {
        // HS becomes true only when ValueEquals accepts OK, and a later HS key with any other
        // value resets it to false.
        this.m_hs = cur_vi.ValueEquals("OK");
      }
    }
  }

  public String getServiceName() { return this.m_serviceName; }
  public String getUR() { return this.m_UR; }
  public String getSID() { return this.m_sid; }
  public int getServerType() { return this.m_serverType; }
  public TnsFailoverMode getFailoverMode() { return this.m_failoverMode; }
  public String getGlobalName() { return this.m_globalName; }
  public boolean getHS() { return this.m_hs; }
  public String getInstanceName() { return this.m_instanceName; }
  public String getRdbDatabase() { return this.m_rdbDatabase; }

  public String toString() {
    StringBuffer ret_buf = new StringBuffer();
    // This parenthesis is not closed here; the CID clause appended after it in
    // TnsConnectDescriptor.getConnectString closes it. For service sales on a dedicated server the
    // output is (CONNECT_DATA=(SERVICE_NAME=sales)(SERVER=DEDICATED) with the clause still open.
    ret_buf.append("(CONNECT_DATA=");
    if (this.m_UR.length() != 0) {
      ret_buf.append("(UR=" + this.m_UR + ")");
    }
    if (this.m_serviceName.length() != 0) {
      ret_buf.append("(SERVICE_NAME=" + this.m_serviceName + ")");
    }
    if (this.m_sid.length() != 0) {
      ret_buf.append("(SID=" + this.m_sid + ")");
    }
    if (this.m_globalName.length() != 0) {
      ret_buf.append("(GLOBAL_NAME=" + this.m_globalName + ")");
    }
    if (this.m_instanceName.length() != 0) {
      ret_buf.append("(INSTANCE_NAME=" + this.m_instanceName + ")");
    }
    if (this.m_rdbDatabase.length() != 0) {
      ret_buf.append("(RDB_DATABASE=" + this.m_rdbDatabase + ")");
    }
    if (this.m_hs) {
      ret_buf.append("(HS=ok)");
    }
    if (this.m_serverType != TNSSERVERTYPE_DEFAULT) {
      ret_buf.append("(SERVER=" + (this.m_serverType == TNSSERVERTYPE_DEDICATED ?
                                   "DEDICATED" : "SHARED") + ")");
    }
    return ret_buf.toString();
  }

}
