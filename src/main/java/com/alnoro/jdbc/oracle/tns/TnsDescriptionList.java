package com.alnoro.jdbc.oracle.tns;

import com.alnoro.jdbc.oraclebase.BaseExceptions;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The descriptions of one tnsnames entry: a DESCRIPTION_LIST (with LOAD_BALANCE, FAILOVER and
 * SOURCE_ROUTE), one or more DESCRIPTIONs, or a bare ADDRESS / ADDRESS_LIST entry taken as one
 * description. Like TnsAddressList, failover is on and load balancing off by default.
 */
public class TnsDescriptionList {

  private boolean m_failover = true;
  private boolean m_loadBalance = false;
  private boolean m_sourceRoute = false;
  private ArrayList m_descriptions = new ArrayList();

  // vi is the entry itself: "NAME=(DESCRIPTION_LIST=...)", "NAME=(DESCRIPTION=...)", ...
  TnsDescriptionList (TnsValueInfo vi) {
    ArrayList values = vi.getValues();
    boolean bare = false;
    for (int i = 0; i < values.size(); ++i) {
      TnsValueInfo cur_vi = new TnsValueInfo((String)values.get(i));
      if (cur_vi.Equals("DESCRIPTION_LIST")) {
        ArrayList children = cur_vi.getValues();
        for (int j = 0; j < children.size(); ++j) {
          TnsValueInfo child = new TnsValueInfo((String)children.get(j));
          if (child.Equals("DESCRIPTION")) {
            this.m_descriptions.add(new TnsDescription(child));
          }
          else if (child.Equals("FAILOVER")) {
            this.m_failover = child.getBoolValue();
          }
          else if (child.Equals("LOAD_BALANCE")) {
            this.m_loadBalance = child.getBoolValue();
          }
          else if (child.Equals("SOURCE_ROUTE")) {
            this.m_sourceRoute = child.getBoolValue();
          }
        }
      }
      else if (cur_vi.Equals("DESCRIPTION")) {
        this.m_descriptions.add(new TnsDescription(cur_vi));
      }
      else if (cur_vi.Equals("ADDRESS") || cur_vi.Equals("ADDRESS_LIST")) {
        bare = true;
      }
    }
    if (this.m_descriptions.size() == 0 && bare) {
      // the entry's ADDRESS, ADDRESS_LIST and CONNECT_DATA form one description
      this.m_descriptions.add(new TnsDescription(vi));
    }
  }

  // appends the entry's connect descriptors in the order they are to be tried
  public void CollectConnectDescriptors(int seed,
                                        ArrayList list,
                                        String name,
                                        BaseExceptions exceptions) throws SQLException {
    int oldSize = list.size();
    int n = this.m_descriptions.size();
    // source routes are not supported
    if (!this.m_sourceRoute && n > 0) {
      int curIndex = this.m_loadBalance ? Math.abs(seed % n) : 0;
      for (int tries = 0; tries < n; ++tries) {
        int before = list.size();
        ((TnsDescription)this.m_descriptions.get(curIndex)).CollectConnectDescriptors(seed, list);
        // without failover, stop after the first description that added a descriptor
        if (!this.m_failover && before != list.size()) {
          break;
        }
        curIndex = (curIndex + 1) % n;
      }
    }
    if (list.size() == oldSize) {
      String[] substitutions = {name};
      throw exceptions.getException(7024, substitutions, "08001");
    }
  }

}
