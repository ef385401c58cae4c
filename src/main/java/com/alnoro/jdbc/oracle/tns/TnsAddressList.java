/*
 * Parses an ADDRESS_LIST value into the FAILOVER, LOAD_BALANCE and SOURCE_ROUTE flags and an
 * ordered list of entries, each an address or a nested list. Two depth-first walks run over this
 * tree. GetFirstTCPAddress finds one usable address. CollectConnectDescriptors appends a
 * descriptor for each TCP or TCPS address it visits to the caller's list, and all of them share
 * the same connect data and SDU size.
 */
package com.alnoro.jdbc.oracle.tns;

import java.util.ArrayList;

public class TnsAddressList {

  private static String footprint = "$Revision:   1.3.1.0  $";

  /**
   * These defaults apply when the value has no such key: failover on, load balancing and source
   * routing off.
   */
  private boolean m_failover = true;
  private boolean m_loadBalance = false;
  private boolean m_sourceRoute = false;
  private ArrayList m_addressList = new ArrayList();

  /**
   * Nested ADDRESS_LIST entries recurse into this constructor, so entry order follows the text
   * order at every level; other keys are ignored.
   */
  TnsAddressList (TnsValueInfo vi) {
    ArrayList values = vi.getValues();
    int numValues = values.size();

    for (int i = 0; i < numValues; ++i) {
      TnsValueInfo cur_vi = new TnsValueInfo((String)values.get(i));
      if (cur_vi.Equals("ADDRESS")) {
        TnsAddress address = new TnsAddress(cur_vi);
        this.m_addressList.add(address);
      }
      else if (cur_vi.Equals("ADDRESS_LIST")) {
        TnsAddressList address_list = new TnsAddressList(cur_vi);
        this.m_addressList.add(address_list);
      }
      else if (cur_vi.Equals("FAILOVER")) {
        this.m_failover = cur_vi.getBoolValue();
      }
      else if (cur_vi.Equals("LOAD_BALANCE")) {
        this.m_loadBalance = cur_vi.getBoolValue();
      }
      else if (cur_vi.Equals("SOURCE_ROUTE")) {
        this.m_sourceRoute = cur_vi.getBoolValue();
      }
    }
  }

  public boolean getFailover() { return this.m_failover; }
  public boolean getLoadBalance() { return this.m_loadBalance; }
  public ArrayList getAddressList() { return this.m_addressList; }
  public boolean getSourceRoute() { return this.m_sourceRoute; }

  // returns the first TCP or TCPS address, searching nested lists in order
  TnsAddress GetFirstTCPAddress() {
    int numValues = this.m_addressList.size();
    for (int i = 0; i < numValues; ++i) {
      Object o = this.m_addressList.get(i);
      if (o instanceof TnsAddressList) {
        TnsAddress cur_address = ((TnsAddressList)o).GetFirstTCPAddress();
        if (cur_address != null) {
          return cur_address;
        }
      }
      else {
        TnsAddress cur_address = (TnsAddress)o;
        if (cur_address.getProtocol() == TnsAddress.TNSPROTOCOL_TCP ||
            cur_address.getProtocol() == TnsAddress.TNSPROTOCOL_TCPS) {
          return cur_address;
        }
      }
    }
    // Reached when no entry at any depth is TCP or TCPS.
    return null;
  }

  // source routes are not supported
  void CollectConnectDescriptors(int seed,
                                 TnsConnectData connect_data,
                                 int sduSize,
                                 ArrayList descriptorList) {
    // With source routing on, nothing is appended, not even from nested lists.
    if (this.m_sourceRoute) {
      return;
    }

    int startIndex = 0;
    int tries = 0;

    if (this.m_loadBalance) {
      // Load balancing only moves the starting point. With three entries and seed 7 the walk
      // visits entries 1, 2, 0. The same seed is passed down, so nested lists rotate by it too.
      startIndex = seed % this.m_addressList.size();
    }

    int curIndex = startIndex;
    do {
      Object o = this.m_addressList.get(curIndex);
      int oldNumDescriptors = descriptorList.size();
      if (o instanceof TnsAddressList) {
        TnsAddressList address_list = (TnsAddressList)o;
        address_list.CollectConnectDescriptors(seed,
                                               connect_data,
                                               sduSize,
                                               descriptorList);
      }
      else {
        TnsAddress address = (TnsAddress)o;
        if (address.getProtocol() == TnsAddress.TNSPROTOCOL_TCP ||
            address.getProtocol() == TnsAddress.TNSPROTOCOL_TCPS) {
          descriptorList.add(new TnsConnectDescriptor(address,
                                                      connect_data,
                                                      sduSize));
        }
      }

      // Without failover the walk stops after the first entry that added at least one descriptor.
      // Entries that yield none, such as IPC addresses or source-routed lists, are passed over.
      if (!this.m_failover && oldNumDescriptors != descriptorList.size()) {
        return;
      }
      // Wrapping to 0 lets a rotated start still visit every entry once, ending after size tries.
      if (curIndex + 1 == this.m_addressList.size()) {
        curIndex = 0;
      }
      else {
        ++curIndex;
      }
      ++tries;
    } while (tries < this.m_addressList.size());
  }

}
