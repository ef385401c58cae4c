// Part of the stand-in server for the driver's tests: the settings file (a plain java.util.Properties file).
package com.alnoro.standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The stand-in's settings: users, verifier, password protocol, banner, character sets, SIDs and
 * services (an empty list accepts any), listener answers (refuse, redirect, resend), tables,
 * time zone regions, and the ANO answers (Kerberos keytab and service principal, an abort of the
 * first Kerberos exchange, the NTLM triplet accepted, an ANO packet ahead of the PRO answer), and
 * the PRO answer's FDO length.
 */
final class StandInSettings
{
    /** One table column: name, type code as readColumn reads it, size, scale, charset form. */
    static final class Column
    {
        String name;
        int type;
        int size;
        int scale;
        int form = 1;
    }

    final Map<String, String> users = new LinkedHashMap<>();
    int verifier;
    int protocol;
    String banner;
    int charset;
    int ncharset;
    final Set<String> sids = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    final Set<String> services = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    String dbtimezone;
    int refuse;
    String redirectHost;
    int redirectPort;
    boolean resend;
    final Map<String, List<Column>> tables = new HashMap<>();
    final Map<Integer, ZoneId> tzregions = new HashMap<>();
    String keytab;            // Kerberos: the service principal's keytab
    String servicePrincipal;  // e.g. oracle/127.0.0.1@EXAMPLE.COM
    boolean anoAbortKerberos; // close the connection at the first Kerberos exchange
    String anoAccept;         // NTLM: the only ANO4 triplet accepted ("4,3,3"), null for any
    boolean anoBeforePro;     // an ANO packet ahead of the PRO answer
    int fdoLength;            // bytes of the PRO answer's FDO (at least 11)
    long version;       // packed like the driver: 11.2.0.1.0 -> 1102000100
    int versionNumber;  // OVERSION form: 11.2.0.1.0 -> 0x0B200100

    static StandInSettings load(Path file) throws IOException
    {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        StandInSettings s = new StandInSettings();
        try {
            for (String pair : list(p.getProperty("users", "SCOTT/TIGER"), ",")) {
                int slash = pair.indexOf('/');
                s.users.put(pair.substring(0, slash).trim().toUpperCase(Locale.ROOT), pair.substring(slash + 1).trim());
            }
            String verifier = p.getProperty("verifier", "none").trim();
            s.verifier = verifier.isEmpty() || verifier.equalsIgnoreCase("none") ? 0 : Integer.parseInt(verifier);
            s.protocol = Integer.parseInt(p.getProperty("protocol", "11").trim());
            s.banner = p.getProperty("banner", "Stand-in Database Release 11.2.0.1.0 - Production").trim();
            s.charset = Integer.parseInt(p.getProperty("charset", "873").trim());
            s.ncharset = Integer.parseInt(p.getProperty("ncharset", "2000").trim());
            s.sids.addAll(list(p.getProperty("sids", ""), ","));
            s.services.addAll(list(p.getProperty("services", ""), ","));
            s.dbtimezone = p.getProperty("dbtimezone", "+00:00").trim();
            String refuse = p.getProperty("refuse", "").trim();
            s.refuse = refuse.isEmpty() ? 0 : Integer.parseInt(refuse);
            String redirect = p.getProperty("redirect", "").trim();
            if (!redirect.isEmpty()) {
                int colon = redirect.lastIndexOf(':');
                s.redirectHost = redirect.substring(0, colon);
                s.redirectPort = Integer.parseInt(redirect.substring(colon + 1));
            }
            s.resend = Boolean.parseBoolean(p.getProperty("resend", "false").trim());
            s.keytab = p.getProperty("keytab", "").trim();
            s.servicePrincipal = p.getProperty("servicePrincipal", "").trim();
            s.anoAbortKerberos = Boolean.parseBoolean(p.getProperty("anoAbortKerberos", "false").trim());
            String accept = p.getProperty("anoAccept", "").replace(" ", "");
            s.anoAccept = accept.isEmpty() ? null : accept;
            s.anoBeforePro = Boolean.parseBoolean(p.getProperty("anoBeforePro", "false").trim());
            s.fdoLength = Math.max(11, Integer.parseInt(p.getProperty("fdoLength", "11").trim()));
            for (String table : list(p.getProperty("tables", ""), ";"))
                s.addTable(table);
            for (String region : list(p.getProperty("tzregions", ""), ",")) {
                int colon = region.indexOf(':');
                s.tzregions.put(Integer.valueOf(region.substring(0, colon).trim()), ZoneId.of(region.substring(colon + 1).trim()));
            }
        } catch (RuntimeException e) {
            throw new IOException("bad stand-in settings in " + file + ": " + e, e);
        }
        s.parseVersion();
        return s;
    }

    // TABLE(COL TYPE SIZE [SCALE],...)
    private void addTable(String spec)
    {
        int open = spec.indexOf('(');
        String name = spec.substring(0, open).trim().toUpperCase(Locale.ROOT);
        List<Column> columns = new ArrayList<>();
        for (String c : list(spec.substring(open + 1, spec.lastIndexOf(')')), ",")) {
            String[] f = c.trim().split("\\s+");
            Column col = new Column();
            col.name = f[0].toUpperCase(Locale.ROOT);
            String type = f[1].toUpperCase(Locale.ROOT);
            switch (type) {
                case "VARCHAR2": col.type = 1; break;
                case "NVARCHAR2": col.type = 1; col.form = 2; break;
                case "CHAR": col.type = 96; break;
                case "NCHAR": col.type = 96; col.form = 2; break;
                case "NUMBER": col.type = 2; break;
                case "DATE": col.type = 12; break;
                case "RAW": col.type = 23; break;
                case "CLOB": col.type = 112; break;
                case "NCLOB": col.type = 112; col.form = 2; break;
                case "BLOB": col.type = 113; break;
                case "TIMESTAMP": col.type = 180; break;
                default: throw new IllegalArgumentException("unknown column type " + type);
            }
            col.size = f.length > 2 ? Integer.parseInt(f[2]) : 22;
            col.scale = f.length > 3 ? Integer.parseInt(f[3]) : 0;
            columns.add(col);
        }
        tables.put(name, columns);
    }

    // The same reading of "Release M.m.s.p.pp -" as the driver's; 8.0.0.0.0 when it does not parse.
    private void parseVersion()
    {
        int[] v = {8, 0, 0, 0, 0};
        int start = banner.indexOf("Release ") + 8;
        int end = banner.indexOf(" -", start);
        if (start > 7 && end > start) {
            String[] parts = banner.substring(start, end).split("\\.");
            if (parts.length == 5) {
                try {
                    int[] w = new int[5];
                    for (int i = 0; i < 5; i++)
                        w[i] = Integer.parseInt(parts[i]);
                    v = w;
                } catch (NumberFormatException e) {
                    // keep 8.0.0.0.0
                }
            }
        }
        version = v[0] * 100000000L + v[1] * 1000000L + v[2] * 10000L + v[3] * 100L + v[4];
        versionNumber = (v[0] << 24) | (v[1] << 20) | (v[2] << 12) | (v[3] << 8) | v[4];
    }

    /** The Java character set for an Oracle character set id; ISO-8859-1 (byte for byte) for others. */
    static Charset javaCharset(int id)
    {
        switch (id) {
            case 178: return Charset.forName("windows-1252");
            case 871:
            case 873: return StandardCharsets.UTF_8;
            case 832:
            case 834:
            case 838: return Charset.forName("windows-31j");
            case 2000: return StandardCharsets.UTF_16BE;
            default: return StandardCharsets.ISO_8859_1;
        }
    }

    private static List<String> list(String text, String separator)
    {
        List<String> out = new ArrayList<>();
        for (String s : text.split(separator)) {
            if (!s.trim().isEmpty())
                out.add(s.trim());
        }
        return out;
    }
}
