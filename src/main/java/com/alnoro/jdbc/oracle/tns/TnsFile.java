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
          try {
            return new TnsDescriptionList(new TnsValueInfo(entry));
          }
          catch (RuntimeException e) {
            // a non-numeric PORT or SDU, or text the entry's parse cannot read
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

}
