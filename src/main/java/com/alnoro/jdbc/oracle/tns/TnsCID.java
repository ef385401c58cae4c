/*
 * Builds the CID clause that names the program, the host and the user, taking user.name from the
 * system properties when no user is given.
 */
package com.alnoro.jdbc.oracle.tns;

public class TnsCID {

  private static String footprint = "$Revision:   1.1.6.1  $";

  private String m_program = "";
  private String m_host = "__jdbc__";
  private String m_user;

  public TnsCID (String user) {
      if (user == null || user.length() == 0) {
          this.m_user = System.getProperty("user.name");
      }
      else { 
  this.m_user = user; 
      }
  }

  /**
   * The final extra parenthesis closes the enclosing CONNECT_DATA clause, which
   * TnsConnectData.toString leaves open.
   */
  public String toString() {
    return ("(CID=" +
            "(PROGRAM=" + this.m_program + ")" +
            "(HOST=" + this.m_host + ")" +
            "(USER=" + this.m_user + ")))");
  }
}
