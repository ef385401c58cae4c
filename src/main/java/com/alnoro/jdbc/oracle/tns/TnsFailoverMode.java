/*
 * Reads the TYPE, METHOD and BACKUP children of a FAILOVER_MODE item into the int codes and the
 * string that the getters return, matching keys and values case-insensitively.
 */
package com.alnoro.jdbc.oracle.tns;

import java.util.ArrayList;

/**
 * FAILOVER_MODE of a CONNECT_DATA: TYPE, METHOD and BACKUP.
 */
public class TnsFailoverMode {

  public static final int TYPE_NONE = 0;
  public static final int TYPE_SESSION = 1;
  public static final int TYPE_EXTENDED = 2;
  public static final int TYPE_SELECT = 3;

  public static final int METHOD_BASIC = 0;
  public static final int METHOD_PRECONNECT = 1;

  private int m_type = TYPE_NONE;
  private int m_method = METHOD_BASIC;
  /**
   * Null unless a BACKUP child is present.
   */
  private String m_backup;

  public TnsFailoverMode (TnsValueInfo vi) {
    ArrayList values = vi.getValues();
    for (int i = 0; i < values.size(); ++i) {
      TnsValueInfo cur_vi = new TnsValueInfo((String)values.get(i));
      // A later TYPE child overrides an earlier one, and an unrecognised value such as BASIC
      // resets the type to TYPE_NONE.
      if (cur_vi.Equals("TYPE")) {
        if (cur_vi.ValueEquals("SESSION")) {
          this.m_type = TYPE_SESSION;
        }
        else if (cur_vi.ValueEquals("EXTENDED")) {
          this.m_type = TYPE_EXTENDED;
        }
        else if (cur_vi.ValueEquals("SELECT")) {
          this.m_type = TYPE_SELECT;
        }
        else {
          this.m_type = TYPE_NONE;
        }
      }
      else if (cur_vi.Equals("METHOD")) {
        // Any METHOD value other than PRECONNECT, BASIC included, gives METHOD_BASIC.
        this.m_method = cur_vi.ValueEquals("PRECONNECT") ? METHOD_PRECONNECT : METHOD_BASIC;
      }
      else if (cur_vi.Equals("BACKUP")) {
        this.m_backup = cur_vi.getValue();
      }
    }
  }

  public int getFailoverType() { return this.m_type; }
  public String getBackup() { return this.m_backup; }
  public int getMethod() { return this.m_method; }

}
