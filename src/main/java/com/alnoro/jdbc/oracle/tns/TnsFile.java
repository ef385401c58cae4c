package com.alnoro.jdbc.oracle.tns;

import com.alnoro.jdbc.oraclebase.BaseExceptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads a tnsnames file. '#' starts a comment up to the end of the line. An entry
 * (NAME[,NAME2...] = (...)) starts at a line whose first column holds a character other than
 * blank, '(' or ')' while no parenthesis is open, and runs over the following lines. Whitespace
 * outside double quotes is dropped; names are matched case-insensitively.
 */
public class TnsFile {

  public static TnsDescriptionList CreateDescriptorList(String name,
                                                        String fileName,
                                                        BaseExceptions exceptions)
                                                        throws SQLException {
    String text;
    try {
      text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
    }
    catch (IOException | RuntimeException e) {
      String[] substitutions = {fileName};
      throw exceptions.getException(7022, substitutions, "08001");
    }

    ArrayList entries = splitEntries(text);
    if (entries == null) {
      throw parseError(fileName, exceptions);
    }

    for (int i = 0; i < entries.size(); ++i) {
      String entry = (String)entries.get(i);
      int eq = entry.indexOf('=');
      if (eq <= 0) {
        throw parseError(fileName, exceptions);
      }
      String[] names = entry.substring(0, eq).split(",");
      for (int j = 0; j < names.length; ++j) {
        if (name != null && names[j].equalsIgnoreCase(name.trim())) {
          String value = entry.substring(eq + 1);
          if (!isGroupSequence(value)) {
            throw parseError(fileName, exceptions);
          }
          try {
            return new TnsDescriptionList(new TnsValueInfo(entry));
          }
          catch (RuntimeException e) {
            // a non-numeric PORT or SDU
            throw parseError(fileName, exceptions);
          }
        }
      }
    }

    String[] substitutions = {name, fileName};
    throw exceptions.getException(7023, substitutions, "08001");
  }

  private static SQLException parseError(String fileName, BaseExceptions exceptions) {
    String[] substitutions = {fileName};
    return exceptions.getException(7021, substitutions, "08001");
  }

  // the entries' texts without comments and whitespace; null when the parentheses do not balance
  private static ArrayList splitEntries(String text) {
    ArrayList entries = new ArrayList();
    StringBuffer cur = null;
    int depth = 0;
    String[] lines = text.split("\r\n|\r|\n");
    for (int l = 0; l < lines.length; ++l) {
      String line = lines[l];
      if (line.length() > 0 && depth == 0 && !Character.isWhitespace(line.charAt(0)) &&
          line.charAt(0) != '#' && line.charAt(0) != '(' && line.charAt(0) != ')') {
        if (cur != null) {
          entries.add(cur.toString());
        }
        cur = new StringBuffer();
      }
      boolean quoted = false;
      for (int i = 0; i < line.length(); ++i) {
        char c = line.charAt(i);
        if (c == '"') {
          quoted = !quoted;
        }
        else if (!quoted) {
          if (c == '#') {
            break;
          }
          if (Character.isWhitespace(c)) {
            continue;
          }
          if (c == '(') {
            ++depth;
          }
          else if (c == ')') {
            if (--depth < 0) {
              return null;
            }
          }
        }
        if (cur == null) {
          // text before the first entry
          return null;
        }
        cur.append(c);
      }
    }
    if (depth != 0) {
      return null;
    }
    if (cur != null) {
      entries.add(cur.toString());
    }
    return entries;
  }

  // true when s is one or more "(KEY=value)" groups, each value plain text or groups again
  private static boolean isGroupSequence(String s) {
    if (s.length() == 0 || s.charAt(0) != '(') {
      return false;
    }
    int depth = 0;
    int start = 0;
    boolean quoted = false;
    for (int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      if (c == '"') {
        quoted = !quoted;
      }
      if (!quoted && c == '(') {
        if (depth == 0) {
          start = i + 1;
        }
        ++depth;
      }
      else if (!quoted && c == ')') {
        if (--depth == 0 && !isGroup(s.substring(start, i))) {
          return false;
        }
      }
      else if (depth == 0) {
        // text between top-level groups
        return false;
      }
    }
    return depth == 0 && !quoted;
  }

  private static boolean isGroup(String inner) {
    int eq = inner.indexOf('=');
    if (eq <= 0 || inner.substring(0, eq).indexOf('(') >= 0 ||
        inner.substring(0, eq).indexOf(')') >= 0) {
      return false;
    }
    String value = inner.substring(eq + 1);
    if (value.indexOf('(') < 0 && value.indexOf(')') < 0) {
      return true;
    }
    return isGroupSequence(value);
  }

}
