/*
 * Holds one DESCRIPTION parsed from a TnsValueInfo. The constructor picks CONNECT_DATA and SDU
 * from the item's top-level children and passes the whole item to TnsAddressList for the
 * addresses. CollectConnectDescriptors hands the connect data and SDU to that address list, which
 * appends the descriptors to the caller's list.
 */
package com.alnoro.jdbc.oracle.tns;

import java.util.ArrayList;

/**
 * A DESCRIPTION: its addresses (ADDRESS, ADDRESS_LIST, with LOAD_BALANCE, FAILOVER and
 * SOURCE_ROUTE, read by TnsAddressList), CONNECT_DATA and SDU.
 */
public class TnsDescription {

  private TnsAddressList m_addresses;
  private TnsConnectData m_connectData;
  /**
   * Default when no SDU child exists; with several SDU children, the last one wins.
   */
  private int m_SDUSize = 8192;

  public TnsDescription (TnsValueInfo vi) {
    ArrayList values = vi.getValues();
    for (int i = 0; i < values.size(); ++i) {
      TnsValueInfo cur_vi = new TnsValueInfo((String)values.get(i));
      if (cur_vi.Equals("CONNECT_DATA")) {
        this.m_connectData = new TnsConnectData(cur_vi);
      }
      else if (cur_vi.Equals("SDU")) {
        // A non-numeric SDU throws NumberFormatException out of the constructor.
        this.m_SDUSize = Integer.parseInt(cur_vi.getValue());
      }
    }
    // An empty CONNECT_DATA keeps m_connectData non-null for CollectConnectDescriptors.
    if (this.m_connectData == null) {
      this.m_connectData = new TnsConnectData(new TnsValueInfo("CONNECT_DATA="));
    }
    this.m_addresses = new TnsAddressList(vi);
  }

  // every TnsAddress of the description, nested lists flattened, in order
  public ArrayList getAddressList() {
    ArrayList out = new ArrayList();
    addAddresses(this.m_addresses, out);
    return out;
  }

  void CollectConnectDescriptors(int seed, ArrayList out) {
    // With no addresses nothing is appended and the seed goes unused.
    if (this.m_addresses.getAddressList().size() == 0) {
      return;
    }
    this.m_addresses.CollectConnectDescriptors(seed, this.m_connectData, this.m_SDUSize, out);
  }

  private static void addAddresses(TnsAddressList list, ArrayList out) {
    ArrayList entries = list.getAddressList();
    for (int i = 0; i < entries.size(); ++i) {
      Object o = entries.get(i);
      if (o instanceof TnsAddressList) {
        addAddresses((TnsAddressList)o, out);
      }
      else {
        out.add(o);
      }
    }
  }

}
