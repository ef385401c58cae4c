/*
 * Connects to StandInFixture servers set up with different character sets, time zones and region
 * tables, then reads back the chosen wire character set, the transliterator, time zone offsets and
 * column descriptions through OracleImplConnection. warningCodes gathers warnings so tests can
 * check for a given code such as 7041 or 7033. codePageOverrides writes a mapping table onto the
 * classpath before connecting and deletes it afterwards. The time zone test swaps the JVM default
 * zone and restores it, so both tests change shared state only for their own duration.
 */
package com.alnoro.jdbc.oracle;

import com.alnoro.oracleutil.UtilTransliteratorUsingICUTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Character sets and code page overrides, time zone offsets and regions, and
 * describing a table.
 */
class CharsetTimeZoneTest
{
    /**
     * Follows the SQLWarning chain from getWarnings to its end and keeps each error code in order;
     * with no warnings the list is empty, so a contains check returns false.
     */
    private static List<Integer> warningCodes(Connection c) throws SQLException
    {
        List<Integer> codes = new ArrayList<>();
        for (SQLWarning w = c.getWarnings(); w != null; w = w.getNextWarning())
            codes.add(w.getErrorCode());
        return codes;
    }

    // server character set, user name, the wire set expected
    @ParameterizedTest
    @CsvSource({"178,MÜLLER,178", "873,ΔΕΛΤΑ,873", "832,ヤマダ,832"})
    void nonAsciiUserNameRoundTrips(int charset, String user, int wire) throws Exception
    {
        // The users setting registers the non-ASCII name with password TIGER, so the login
        // succeeds only if the name survives encoding in the server's character set.
        try (StandInFixture standIn = new StandInFixture("charset=" + charset, "users=" + user + "/TIGER");
             Connection c = standIn.connect(user, "TIGER")) {
            OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
            // In every row the wire set equals the server set, so no fallback is expected for 178,
            // 873 or 832.
            assertEquals(wire, impl.currentOraCharset);
            assertEquals(user, impl.getUser());
            // The logged name must match character for character, which shows it arrived as sent.
            assertTrue(standIn.server.log().contains("OAUTHENTICATE 115 " + user + " mode=1"), standIn.server.log().toString());
            // useOAll7 (WireProtocolMode=1, the default) with a UTF8 wire set gives 7041
            assertEquals(charset == 873, warningCodes(c).contains(7041));
        }
    }

    @Test
    void codePageOverrides() throws Exception
    {
        // XYZ.t is written at the root of the compiled test classes, a classpath root, which is
        // where UtilTransliteratorUsingICUTable looks first, with a leading slash.
        Path table = Path.of(CharsetTimeZoneTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("XYZ.t");
        StringBuilder lines = new StringBuilder("# ASCII, and 0xDC for U+00DC\n");
        // One line per printable ASCII byte, mapped to the same code point; for b = 0x41 the
        // format yields "0x41 0x0041", the 0x-prefixed form parseHex accepts.
        for (int b = 0x20; b < 0x7F; b++)
            lines.append(String.format("0x%02X 0x%04X%n", b, b));
        // The 0xDC line lets the Ü in MÜLLER encode to a single byte; any other non-ASCII
        // character would encode as '?' under this table.
        lines.append("0xDC 0x00DC\n");
        Files.writeString(table, lines);
        try (StandInFixture standIn = new StandInFixture("charset=178", "users=SCOTT/TIGER,MÜLLER/TIGER")) {
            // A plain UTF8 override moves the wire set from the server's 178 to 871 and raises
            // warning 7041.
            try (Connection c = standIn.connect("MÜLLER", "TIGER", "codePageOverride", "UTF8")) {
                assertEquals(871, c.unwrap(OracleImplConnection.class).currentOraCharset);
                assertEquals("MÜLLER", c.unwrap(OracleImplConnection.class).getUser());
                assertTrue(warningCodes(c).contains(7041));
            }
            // Adding NOCONVERT keeps the server's set 178 and must not raise 7041.
            try (Connection c = standIn.connect("scott", "TIGER", "codePageOverride", "UTF8 NOCONVERT")) {
                assertEquals(178, c.unwrap(OracleImplConnection.class).currentOraCharset);
                assertFalse(warningCodes(c).contains(7041));
            }
            // A table name keeps the server set but encodes through the loaded table, and MÜLLER
            // still logs in because of the 0xDC entry.
            try (Connection c = standIn.connect("MÜLLER", "TIGER", "codePageOverride", "XYZ")) {
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                assertEquals(178, impl.currentOraCharset);
                assertInstanceOf(UtilTransliteratorUsingICUTable.class, impl.comm.transliterator);
                assertEquals("MÜLLER", impl.getUser());
            }
            // A name with neither a classpath resource nor a file must fail the connect with error
            // code 7032.
            assertEquals(7032, assertThrows(SQLException.class,
                    () -> standIn.connect("scott", "TIGER", "codePageOverride", "NOSUCHTABLE")).getErrorCode());
        } finally {
            // Deleting in finally removes the table from the classes directory even when an
            // assertion above fails.
            Files.deleteIfExists(table);
        }
    }

    @Test
    void unconvertibleServerCharsetFallsBackToUtf8() throws Exception
    {
        // 261 (ROMAN8) is an Oracle id the driver names but cannot convert
        try (StandInFixture standIn = new StandInFixture("charset=261");
             Connection c = standIn.connect()) {
            // The connection still opens, on wire set 871, and the fallback is reported as warning
            // 7033.
            assertEquals(871, c.unwrap(OracleImplConnection.class).currentOraCharset);
            assertTrue(warningCodes(c).contains(7033), warningCodes(c).toString());
            assertEquals("SCOTT", c.unwrap(OracleImplConnection.class).getUser());
        }
    }

    // client zone, DBTIMEZONE, session minus database (hours, minutes), session zone magnitude
    @ParameterizedTest
    @CsvSource({"GMT-03:30,+02:00,-5,-30,3,30", "GMT+05:30,-03:00,8,30,5,30", "GMT+05:30,Asia/Tokyo,-3,-30,5,30"})
    void timeZoneOffsetsFollowTheServerAndTheClient(String client, String db, int hours, int minutes,
                                                    int sessionHours, int sessionMinutes) throws Exception
    {
        // The client zone is set through the JVM default and restored in finally, because
        // TimeZone.setDefault changes it for every test in the JVM.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(client));
        try (StandInFixture standIn = new StandInFixture("dbtimezone=" + db);
             Connection c = standIn.connect()) {
            OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
            // Session minus database offset, with the sign on both parts: GMT-03:30 against +02:00
            // gives -3:30 - 2:00 = -5:30, so -5 and -30; against Asia/Tokyo at +09:00, 5:30 - 9:00
            // = -3:30.
            assertEquals(hours, impl.getTimeZoneHours());
            assertEquals(minutes, impl.getTimeZoneMinutes());
            // The session getters give only the magnitude, so -03:30 and +05:30 both yield 3 and
            // 30.
            assertEquals(sessionHours, impl.getSessionTimeZoneHours());
            assertEquals(sessionMinutes, impl.getSessionTimeZoneMinutes());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    // region, UTC date (month, day), the offset written (hours, minutes)
    @ParameterizedTest
    @CsvSource({"75,1,15,1,0", "75,7,15,2,0", "76,7,15,-4,0"})
    void regionCodeBecomesTheOffsetInForce(int region, int month, int day, int hours, int minutes) throws Exception
    {
        // tzregions maps region ids to zone names: 75 resolves as Europe/Paris and 76 as
        // America/New_York.
        try (StandInFixture standIn = new StandInFixture("tzregions=75:Europe/Paris,76:America/New_York");
             Connection c = standIn.connect()) {
            // 2008-mm-dd 12:00:00 UTC, the region in the low 7 bits of byte 11 and the top 6 of byte 12
            byte[] value = {120, 108, (byte) month, (byte) day, 13, 1, 1, 0, 0, 0, 0,
                    (byte) (0x80 | region >> 6), (byte) ((region & 0x3F) << 2)};
            // For region 75, byte 11 is 0x80 | (75 >> 6) = 0x81 and byte 12 is (75 & 0x3F) << 2 =
            // 44; the call rewrites both bytes in place.
            c.unwrap(OracleImplConnection.class).convertTimeZoneRegionCode(value);
            // The offset follows the date: Paris is +1 in January and +2 in July under summer
            // time, and New York is -4 in July.
            assertArrayEquals(new byte[] {(byte) hours, (byte) minutes}, new byte[] {value[11], value[12]});
        }
    }

    @Test
    void describesTheTablesColumns() throws Exception
    {
        try (StandInFixture standIn = new StandInFixture();
             Connection c = standIn.connect()) {
            // "*" asks for all of EMP's columns, which must come back as EMPNO, ENAME, HIREDATE in
            // that order.
            OracleColumn[] columns = c.unwrap(OracleImplConnection.class).getColumnDescriptionsForTable("EMP", "*");
            assertEquals(3, columns.length);
            String[] names = {"EMPNO", "ENAME", "HIREDATE"};
            // 2, 1 and 12 are Oracle's internal type codes for NUMBER, VARCHAR2 and DATE; 22 and 7
            // are the byte lengths of NUMBER and DATE, and all sizes are compared against the
            // precision field.
            int[] types = {2, 1, 12};
            int[] sizes = {22, 10, 7};
            for (int i = 0; i < 3; i++) {
                assertEquals(names[i], columns[i].name);
                assertEquals(types[i], columns[i].type);
                assertEquals(sizes[i], columns[i].precision);
            }
        }
    }
}
