package com.alnoro.jdbc.oracle.tns;

import java.util.ArrayList;

/**
 * One "KEY=value" or "KEY=(A=..)(B=..)" item of a connect descriptor, its outer parentheses
 * already stripped.
 */
public class TnsValueInfo {

  private String m_key;
  private String m_value;

  public TnsValueInfo (String text) {
    if (text == null) {
      text = "";
    }
    // The key holds no '=', so the first one ends it; the value may hold more of them.
    int eq = text.indexOf('=');
    if (eq < 0) {
      this.m_key = text.trim();
      this.m_value = "";
    }
    else {
      this.m_key = text.substring(0, eq).trim();
      this.m_value = text.substring(eq + 1).trim();
    }
  }

  public boolean Equals(String key) {
    return this.m_key.equalsIgnoreCase(key);
  }

  public boolean ValueEquals(String v) {
    return this.m_value.equalsIgnoreCase(v);
  }

  public String getValue() { return this.m_value; }

  // ON, YES and TRUE are true; OFF, NO, FALSE and anything else are false
  public boolean getBoolValue() {
    return ValueEquals("ON") || ValueEquals("YES") || ValueEquals("TRUE");
  }

  // each top-level parenthesised child of the value, without its outer parentheses
  public ArrayList getValues() {
    ArrayList values = new ArrayList();
    int depth = 0;
    int start = -1;
    boolean quoted = false;
    for (int i = 0; i < this.m_value.length(); ++i) {
      char c = this.m_value.charAt(i);
      if (c == '"') {
        quoted = !quoted;
      }
      else if (quoted) {
        continue;
      }
      else if (c == '(') {
        if (depth == 0) {
          start = i + 1;
        }
        ++depth;
      }
      else if (c == ')' && depth > 0) {
        --depth;
        if (depth == 0) {
          values.add(this.m_value.substring(start, i).trim());
        }
      }
    }
    return values;
  }

  // trims, then removes one pair of parentheses when the first one encloses the whole text
  public static String StripParens(String s) {
    if (s == null) {
      return "";
    }
    s = s.trim();
    if (s.length() < 2 || s.charAt(0) != '(') {
      return s;
    }
    int depth = 0;
    boolean quoted = false;
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (c == '"') {
        quoted = !quoted;
      }
      else if (quoted) {
        continue;
      }
      else if (c == '(') {
        ++depth;
      }
      else if (c == ')') {
        --depth;
        if (depth == 0) {
          return i == s.length() - 1 ? s.substring(1, i).trim() : s;
        }
      }
    }
    return s;
  }

}
