// Part of the stand-in server for the driver's tests: one client connection (listener answer and TTC dispatcher).
package com.alnoro.standin;

import com.alnoro.standin.StandInWire.Reader;
import com.alnoro.standin.StandInWire.Writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one socket: the CONNECT answer, then each request (the DATA packets up to the EOF flag)
 * message by message, with replies built from what the client sent and from the connection's
 * small state (sessions, cursors, time zone, savepoints, pending work).
 */
final class StandInSession
{
    /** One database session: the main one from the login, or one made by reauthentication. */
    private static final class OraSession
    {
        String user;
        int sid;
        int serial;
        int tzMinutes;
        int pending;
        final List<String> savepoints = new ArrayList<>();
        boolean autoCommit;
    }

    private static final Pattern QUOTED = Pattern.compile("'([^']*)'");
    private static final Pattern SET_IDENTIFIER = Pattern.compile(
            "(?is)begin\\s+dbms_session\\.set_identifier\\s*\\(\\s*'(.*)'\\s*\\)\\s*;\\s*end\\s*;");
    private static final Pattern SET_CLIENT_INFO = Pattern.compile(
            "(?is)begin\\s+dbms_application_info\\.set_client_info\\s*\\(\\s*'(.*)'\\s*\\)\\s*;\\s*end\\s*;");
    private static final Pattern SAVEPOINT = Pattern.compile("(?i)savepoint\\s+(\"[^\"]+\"|[\\w$#]+)");
    private static final Pattern ROLLBACK_TO = Pattern.compile(
            "(?i)rollback\\s+(?:work\\s+)?to\\s+(?:savepoint\\s+)?(\"[^\"]+\"|[\\w$#]+)");
    private static final Pattern DML = Pattern.compile(
            "(?isU)(insert\\s+into|update|delete\\s+from|delete)\\s+(\"[^\"]+\"|[\\w$#.]+).*");
    private static final Pattern DESCRIBE = Pattern.compile(
            "(?isU)\\s*select\\s+(.+?)\\s+from\\s+(\"[^\"]+\"|[\\w$#.]+)\\s+where\\s+0\\s*=\\s*1\\s*");

    private final StandInServer server;
    private final StandInSettings st;
    private final Socket socket;
    private OutputStream out;
    private int sdu = 8192;
    private boolean resent;
    private boolean awaitingReset;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private final StandInAno ano = new StandInAno();

    // set by DTY
    private int wireCharsetId;
    private Charset wire;
    private int protocol;

    // OAUTHENTICATE phase 1
    private StandInAuth.Challenge challenge;
    private String challengeUser;
    private boolean challengeUserKnown;

    private final Map<Integer, OraSession> sessions = new HashMap<>();
    private OraSession main;
    private OraSession current;
    private final Set<Integer> cursors = new HashSet<>();
    private int nextCursor = 1;
    private final Map<Integer, byte[]> lobs = new HashMap<>();
    private int nextLob = 1;

    StandInSession(StandInServer server, Socket socket)
    {
        this.server = server;
        this.st = server.settings;
        this.socket = socket;
        wireCharsetId = st.charset;
        wire = StandInSettings.javaCharset(st.charset);
        protocol = st.protocol;
    }

    void run()
    {
        try {
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            StandInWire.Packet p;
            while ((p = StandInWire.read(in)) != null) {
                if (p.type == StandInWire.CONNECT)
                    connect(p.body);
                else if (p.type == StandInWire.DATA)
                    data(p.body);
                else if (p.type == StandInWire.MARKER)
                    marker(p.body);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    // ---------------------------------------------------------------- listener

    private void connect(byte[] b) throws IOException
    {
        int clientSdu = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        int len = ((b[6] & 0xff) << 8) | (b[7] & 0xff);
        String data = new String(b, 8, Math.min(len, b.length - 8), StandardCharsets.US_ASCII);

        if (st.resend && !resent) {
            resent = true;
            server.log("CONNECT RESEND");
            StandInWire.write(out, StandInWire.RESEND, new byte[0], 0, 0);
            return;
        }
        String sid = connectValue(data, "SID");
        String service = connectValue(data, "SERVICE_NAME");
        int refuse = st.refuse;
        if (refuse == 0) {
            if (sid != null && !st.sids.isEmpty() && !st.sids.contains(sid))
                refuse = 12505;
            else if (service != null && !st.services.isEmpty() && !st.services.contains(service))
                refuse = 12514;
            else if (sid == null && service == null)
                refuse = 12504;
        }
        if (refuse != 0) {
            server.log("CONNECT REFUSE " + refuse);
            String text = "(DESCRIPTION=(ERR=" + refuse + ")(VSNNUM=0)(ERROR_STACK=(ERROR=(CODE=" + refuse + ")(EMFI=4))))";
            byte[] t = text.getBytes(StandardCharsets.US_ASCII);
            byte[] body = new byte[4 + t.length];
            body[0] = 34;
            body[2] = (byte) (t.length >> 8);
            body[3] = (byte) t.length;
            System.arraycopy(t, 0, body, 4, t.length);
            StandInWire.write(out, StandInWire.REFUSE, body, 0, body.length);
            return;
        }
        if (st.redirectHost != null) {
            server.log("CONNECT REDIRECT " + st.redirectHost + ":" + st.redirectPort);
            String text = "(ADDRESS=(PROTOCOL=tcp)(HOST=" + st.redirectHost + ")(PORT=" + st.redirectPort + "))";
            byte[] t = text.getBytes(StandardCharsets.US_ASCII);
            byte[] body = new byte[2 + t.length];
            body[0] = (byte) (t.length >> 8);
            body[1] = (byte) t.length;
            System.arraycopy(t, 0, body, 2, t.length);
            StandInWire.write(out, StandInWire.REDIRECT, body, 0, body.length);
            return;
        }
        server.log("CONNECT");
        sdu = clientSdu > 0 ? Math.min(clientSdu, 8192) : 8192;
        byte[] body = {b[0], b[1], (byte) (sdu >> 8), (byte) sdu, 1};
        StandInWire.write(out, StandInWire.ACCEPT, body, 0, body.length);
    }

    // The value of (KEY=value) in a connect string, or null.
    private static String connectValue(String data, String key)
    {
        Matcher m = Pattern.compile("(?i)\\(\\s*" + key + "\\s*=\\s*([^)]*?)\\s*\\)").matcher(data);
        return m.find() ? m.group(1) : null;
    }

    private void data(byte[] b) throws IOException
    {
        if (b.length < 2)
            return;
        int flags = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
        request.write(b, 2, b.length - 2);
        if ((flags & StandInWire.DATA_EOF) == 0)
            return;
        byte[] ttc = request.toByteArray();
        request.reset();
        byte[] reply = serve(ttc);
        if (reply.length > 0)
            StandInWire.writeData(out, reply, sdu);
    }

    // A break from the client is answered with a break; the client's reset then gets a reset and
    // the error reply of the broken call (ORA-01013).
    private void marker(byte[] b) throws IOException
    {
        int kind = b.length >= 3 ? b[2] : 0;
        if (kind == 1) {
            server.log("MARKER BREAK");
            request.reset();
            awaitingReset = true;
            byte[] brk = {1, 0, 1};
            StandInWire.write(out, StandInWire.MARKER, brk, 0, brk.length);
        } else if (kind == 2 && awaitingReset) {
            server.log("MARKER RESET");
            awaitingReset = false;
            byte[] reset = {1, 0, 2};
            StandInWire.write(out, StandInWire.MARKER, reset, 0, reset.length);
            Writer w = new Writer();
            error(w, 1013, "ORA-01013: user requested cancel of current operation", 0, 0);
            StandInWire.writeData(out, w.bytes(), sdu);
        }
    }

    // ---------------------------------------------------------------- TTC dispatch

    private byte[] serve(byte[] ttc)
    {
        Reader r = new Reader(ttc);
        Writer w = new Writer();
        try {
            while (r.more()) {
                int code = r.u8();
                if (code == 1) {
                    pro(r, w);
                } else if (code == 2) {
                    dty(r, w);
                } else if (code == 3) {
                    int fun = r.u8();
                    r.u8(); // sequence
                    if (!call(fun, r, w))
                        break;
                } else if (code == 0xDE) {
                    if (!ano(r, w))
                        break;
                } else if (code == 17) {
                    int fun = r.u8();
                    r.u8();
                    if (!piggyback(fun, r, w))
                        break;
                } else {
                    server.log("TTC " + code);
                    error(w, 3115, "ORA-03115: unsupported network datatype or representation", 0, 0);
                    break;
                }
            }
        } catch (RuntimeException e) {
            server.log("BAD REQUEST " + e.getMessage());
            w = new Writer();
            error(w, 3106, "ORA-03106: fatal two-task communication protocol error", 0, 0);
        }
        return w.bytes();
    }

    /** Serves one function call; false when the rest of the request cannot be read. */
    private boolean call(int fun, Reader r, Writer w)
    {
        switch (fun) {
            case 59: oversion(r, w); return true;
            case 118:
            case 115: oauthenticate(fun, r, w); return true;
            case 94: oall8(r, w); return true;
            case 2: oopen(r, w); return true;
            case 8: oclose(r, w); return true;
            case 14: endTransaction("OCOMMIT", w); return true;
            case 15: endTransaction("OROLLBACK", w); return true;
            case 9: ologoff(w); return true;
            case 98: odny(r, w); return true;
            case 12:
            case 13: autoCommit(fun == 12, w); return true;
            case 20:
                server.log("OCANCEL " + r.b2());
                status(w);
                return true;
            case 67: orpc(r, w); return true;
            case 96: olobops(r, w); return true;
            case 103: ojtastartend(r, w); return true;
            case 104: ojtatran(r, w); return true;
            case 130: {
                // the direct path finish saves (2) or drops (1) the pending work
                int mode = r.u8();
                server.log("ODPFINISH " + mode + (mode == 2 ? " saved " : " dropped ") + (current == null ? 0 : current.pending));
                // Both finish modes only zero the pending count, because no loaded rows are kept
                // here, whereas a real server stores the loaded rows when the load is saved.
                if (current != null)
                    current.pending = 0;
                status(w);
                return true;
            }
            default:
                server.log("FUN " + fun);
                status(w);
                return false;
        }
    }

    /** Takes an OSES session switch; false (after an error) when its pair names no session. */
    private boolean piggyback(int fun, Reader r, Writer w)
    {
        if (fun != 107) {
            server.log("PIGGYBACK " + fun);
            throw new IllegalStateException("unknown piggyback " + fun);
        }
        int sid = r.b4();
        int serial = r.b4();
        r.b4();
        server.log("OSES " + sid + " " + serial);
        OraSession s = sessions.get(sid);
        if (s == null || s.serial != serial) {
            error(w, 22, "ORA-00022: invalid session ID; access denied", 0, 0);
            return false;
        }
        current = s;
        return true;
    }

    // ---------------------------------------------------------------- connect sequence

    // ANO: kind (1 Kerberos, 2 NTLM), step, ANO3 and ANO4 triplets, B4 length, CLR token. The reply
    // is 0xDE, B4 packet type, B4 length, CLR token; false ends the request (aborted or failed).
    private boolean ano(Reader r, Writer w)
    {
        int kind = r.u8();
        int step = r.u8();
        String ano3 = r.b4() + "," + r.b4() + "," + r.b4();
        String ano4 = r.b4() + "," + r.b4() + "," + r.b4();
        r.b4();
        byte[] token = r.clr();
        try {
            if (kind == 1) {
                server.log("ANO KERBEROS " + step);
                if (step == 1 && st.anoAbortKerberos) {
                    socket.close();
                    return false;
                }
                byte[] reply = step == 1 ? ano.acceptKerberos(st, token) : new byte[0];
                if (step < 4)
                    anoReply(w, 0, reply);
            } else if (token.length == 0) {
                // a refused triplet runs the exchange, but its answer fails the check
                ano.refused = st.anoAccept != null && !st.anoAccept.equals(ano4);
                server.log("ANO NTLM " + ano3 + " " + ano4 + (ano.refused ? " REFUSED" : ""));
                anoReply(w, ano.passes++ == 0 ? 1 : 0, new byte[0]);
            } else if (StandInAno.ntlmType(token) == 1) {
                server.log("ANO NTLM NEGOTIATE");
                anoReply(w, 0, ano.ntlmChallenge());
            } else {
                // no reply: a failed check leaves no ANO user, so the login is denied
                server.log("ANO NTLM AUTHENTICATE " + (!ano.refused && ano.ntlmAuthenticate(token) ? ano.user : "FAILED"));
            }
            return true;
        } catch (Exception e) {
            server.log("ANO FAILED " + e.getMessage());
            error(w, 12638, "ORA-12638: Credential retrieval failed", 0, 0);
            return false;
        }
    }

    private static void anoReply(Writer w, int packetType, byte[] token)
    {
        w.u8(0xDE).b4(packetType).b4(token.length).clr(token);
    }

    private void pro(Reader r, Writer w)
    {
        r.untilZero(); // client versions
        r.untilZero(); // client name
        server.log("PRO");
        if (st.anoBeforePro)
            anoReply(w, 0, new byte[0]);
        w.u8(1).u8(6).u8(0).raw(st.banner.getBytes(StandardCharsets.US_ASCII)).u8(0);
        w.le16(st.charset).u8(0).le16(0);
        byte[] fdo = new byte[st.fdoLength];
        fdo[9] = (byte) (st.ncharset >> 8);
        fdo[10] = (byte) st.ncharset;
        w.u8(fdo.length >> 8).u8(fdo.length).raw(fdo);
        w.u8(0);                   // compile capabilities: none
        w.u8(1).u8(st.protocol);   // runtime capabilities: [0] = highest password protocol
    }

    private void dty(Reader r, Writer w)
    {
        wireCharsetId = r.le16();
        r.le16(); // cliRout
        r.u8();   // flags
        protocol = r.u8();
        wire = StandInSettings.javaCharset(wireCharsetId);
        server.log("DTY " + protocol);
        w.u8(2);
    }

    private void oversion(Reader r, Writer w)
    {
        r.u8();
        r.b2();
        r.u8();
        r.u8();
        server.log("OVERSION");
        byte[] banner = bytes(st.banner);
        w.u8(8).b2(banner.length);
        if (wireMatches())
            w.raw(banner);
        else
            w.clr(banner);
        w.b4(st.versionNumber);
        status(w);
    }

    private void oauthenticate(int fun, Reader r, Writer w)
    {
        r.u8();
        int userLength = r.b4();
        int mode = r.b4();
        r.u8();
        int pairCount = r.b4();
        r.u8();
        r.u8();
        boolean reauthenticate = (mode & 1024) != 0;
        boolean encrypted = !reauthenticate && (mode & 256) != 0;
        byte[] userBytes;
        if (wireMatches())
            userBytes = r.raw(userLength);
        else if (userLength > 0 || reauthenticate || encrypted)
            userBytes = r.clr();
        else
            userBytes = new byte[0];
        String user = text(userBytes);
        Map<String, byte[]> pairs = readPairs(r, pairCount);

        if (fun == 118) {
            server.log("OAUTHENTICATE 118 " + user);
            String password = server.password(user);
            challengeUser = user;
            challengeUserKnown = password != null;
            if (password == null)
                password = UUID.randomUUID().toString();
            challenge = StandInAuth.challenge(protocol, st.verifier, user, password);
            boolean vfr = challenge.vfrData != null;
            w.u8(8).b2(vfr ? 2 : 1);
            pair(w, "AUTH_SESSKEY", challenge.sessKeyValue, 0);
            if (vfr)
                pair(w, "AUTH_VFR_DATA", challenge.vfrData, challenge.verifierType);
            // After a Kerberos or NTLM exchange the session opens now, for the user it authenticated.
            if (ano.user == null)
                status(w);
            else
                openSession(ano.user, w);
            return;
        }
        int loginMode = mode & ~256;
        server.log("OAUTHENTICATE 115 " + user + " mode=" + loginMode);
        if (reauthenticate) {
            // the switch runs inside the main session, so it must carry the main session's pair
            if (main == null || !Arrays.equals(pairs.get("AUTH_SESSION_ID"), bytes(String.valueOf(main.sid)))
                    || !Arrays.equals(pairs.get("AUTH_SERIAL_NUM"), bytes(String.valueOf(main.serial)))) {
                error(w, 22, "ORA-00022: invalid session ID; access denied", 0, 0);
                return;
            }
            if (server.password(user) == null) {
                logonDenied(w);
                return;
            }
            openSession(user, w);
            return;
        }
        if (user.isEmpty() && !encrypted) {
            // Kerberos or NTLM: the session user is the one the ANO exchange authenticated.
            if (ano.user == null)
                logonDenied(w);
            else
                openSession(ano.user, w);
            return;
        }
        if (!encrypted || challenge == null || !challengeUserKnown || !user.equals(challengeUser)
                || !StandInAuth.verify(challenge, pairs.get("AUTH_PASSWORD"), pairs.get("AUTH_SESSKEY"))) {
            challenge = null;
            logonDenied(w);
            return;
        }
        byte[] newPassword = pairs.get("AUTH_NEWPASSWORD");
        if (newPassword != null) {
            String np = StandInAuth.newPassword(challenge, newPassword);
            if (np == null) {
                challenge = null;
                error(w, 28003, "ORA-28003: password verification for the specified password failed", 0, 0);
                return;
            }
            server.setPassword(user, np);
        }
        challenge = null;
        main = null; // this login's session is the main one, not one a Kerberos exchange opened
        openSession(user, w);
    }

    // Makes a new session for the user, current from now on (the first one is the main one).
    private void openSession(String user, Writer w)
    {
        OraSession s = new OraSession();
        s.user = user;
        s.sid = server.newSessionId();
        s.serial = server.newSerial();
        s.tzMinutes = dbOffset();
        sessions.put(s.sid, s);
        if (main == null)
            main = s;
        current = s;
        w.u8(8).b2(3);
        pair(w, "AUTH_SESSION_ID", bytes(String.valueOf(s.sid)), 0);
        pair(w, "AUTH_SERIAL_NUM", bytes(String.valueOf(s.serial)), 0);
        pair(w, "AUTH_VERSION_NO", bytes(String.valueOf(st.versionNumber)), 0);
        status(w);
    }

    private void logonDenied(Writer w)
    {
        error(w, 1017, "ORA-01017: invalid username/password; logon denied", 0, 0);
    }

    // Key/value pairs: B4 key length, CLR key, B4 value length, CLR value, B4 flag.
    private Map<String, byte[]> readPairs(Reader r, int count)
    {
        Map<String, byte[]> pairs = new HashMap<>();
        for (int i = 0; i < count; i++) {
            byte[] key = r.b4() > 0 ? r.clr() : emptyClr(r);
            byte[] value = r.b4() > 0 ? r.clr() : emptyClr(r);
            r.b4();
            String k = text(key);
            while (k.endsWith("\0"))
                k = k.substring(0, k.length() - 1);
            pairs.put(k.toUpperCase(Locale.ROOT), value);
        }
        return pairs;
    }

    // After a zero length a writer may or may not put an empty CLR (one 0 byte) before the flag:
    // "0 0" is an empty CLR and flag 0, a lone "0" is flag 0 and then the next pair or the end.
    private static byte[] emptyClr(Reader r)
    {
        if (r.peek(0) == 0 && r.peek(1) == 0)
            r.u8();
        return new byte[0];
    }

    private void pair(Writer w, String key, byte[] value, int flag)
    {
        byte[] k = bytes(key);
        w.b4(k.length).clr(k);
        w.b4(value.length);
        if (value.length > 0)
            w.clr(value);
        w.b4(flag);
    }

    // ---------------------------------------------------------------- cursors, transactions, logoff

    private int openCursor()
    {
        int id = nextCursor++;
        cursors.add(id);
        return id;
    }

    private void oopen(Reader r, Writer w)
    {
        r.u8();
        r.u8();
        int id = openCursor();
        server.log("OOPEN " + id);
        w.u8(8).b2(id);
        status(w);
    }

    private void oclose(Reader r, Writer w)
    {
        int id = r.b2();
        server.log("OCLOSE " + id);
        cursors.remove(id);
        status(w);
    }

    private void endTransaction(String name, Writer w)
    {
        server.log(name);
        if (current != null) {
            current.pending = 0;
            // Commit and rollback here only zero the pending count and drop the savepoints; with
            // no stored rows nothing is made durable or undone, unlike a real database.
            current.savepoints.clear();
        }
        status(w);
    }

    private void ologoff(Writer w)
    {
        server.log("OLOGOFF");
        if (current != null && current != main) {
            sessions.remove(current.sid);
            current = main;
        } else {
            sessions.clear();
            main = null;
            current = null;
        }
        status(w);
    }

    // ---------------------------------------------------------------- OALL8

    private void oall8(Reader r, Writer w)
    {
        r.b4(); // options
        int cursor = r.b2();
        r.b4(); // SQL byte length
        int bindCount = r.b4();
        r.b4(); // array size
        String sql = text(r.clr());
        int[] direction = new int[bindCount];
        for (int i = 0; i < bindCount; i++) {
            r.u8();  // type
            r.b4();  // max length
            direction[i] = r.u8();
            r.b2();  // charset form
        }
        List<byte[]> values = new ArrayList<>();
        if (bindCount > 0 && r.peek(0) == 7) {
            r.u8();
            for (int d : direction) {
                if (d == 32 || d == 48)
                    values.add(r.clr());
            }
        }
        server.log("OALL8 " + sql);
        if (current == null) {
            error(w, 1012, "ORA-01012: not logged on", cursor, 0);
            return;
        }
        if (cursor == 0) {
            cursor = openCursor();
        } else if (!cursors.contains(cursor)) {
            error(w, 1001, "ORA-01001: invalid cursor", cursor, 0);
            return;
        }
        execute(sql, cursor, values, w);
    }

    private void execute(String sql, int cursor, List<byte[]> values, Writer w)
    {
        String s = sql.trim();
        String u = s.replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        Matcher m;
        if (u.startsWith("ALTER SESSION SET TIME_ZONE")) {
            m = QUOTED.matcher(s);
            Integer minutes = m.find() ? parseOffset(m.group(1)) : null;
            if (minutes == null) {
                fail(w, cursor, 1882, "ORA-01882: timezone region not found");
                return;
            }
            // A region name is stored as the offset it has at this moment, so a later
            // daylight-saving change is not followed, whereas a real session keeps the region
            // itself.
            current.tzMinutes = minutes;
            done(w, cursor, 0);
        } else if (u.startsWith("ALTER SESSION ")) {
            // Any other ALTER SESSION statement succeeds without changing anything, whereas a real
            // session applies the setting or rejects an unknown one.
            done(w, cursor, 0);
        } else if (u.equals("SELECT USER FROM DUAL")) {
            select(w, cursor, "USER", current.user);
        } else if (u.equals("SELECT TZ_OFFSET(DBTIMEZONE) FROM DUAL")) {
            select(w, cursor, "TZ_OFFSET(DBTIMEZONE)", formatOffset(dbOffset()));
        } else if (u.equals("SELECT TZ_OFFSET(SESSIONTIMEZONE) FROM DUAL")) {
            select(w, cursor, "TZ_OFFSET(SESSIONTIMEZONE)", formatOffset(current.tzMinutes));
        } else if (SET_IDENTIFIER.matcher(s).matches() || SET_CLIENT_INFO.matcher(s).matches()) {
            // The identifier or client info is accepted and thrown away, so nothing can read it
            // back later, unlike a real session, which keeps it for the rest of the session.
            done(w, cursor, 1);
        } else if ((m = SAVEPOINT.matcher(s)).matches()) {
            String name = identifier(m.group(1));
            current.savepoints.remove(name);
            current.savepoints.add(name);
            done(w, cursor, 0);
        } else if ((m = ROLLBACK_TO.matcher(s)).matches()) {
            String name = identifier(m.group(1));
            int at = current.savepoints.indexOf(name);
            if (at < 0) {
                fail(w, cursor, 1086, "ORA-01086: savepoint '" + name + "' never established in this session or is invalid");
                return;
            }
            // Later savepoints are dropped but the pending count stays as it was, so no work is
            // undone, while a real rollback to a savepoint undoes the changes made after it.
            current.savepoints.subList(at + 1, current.savepoints.size()).clear();
            done(w, cursor, 0);
        } else if (u.replace(" ", "").equals("BEGINDBMS_UTILITY.GET_TZ_TRANSITIONS(:V1,:V2);END;")) {
            tzTransitions(w, cursor, values);
        } else if ((m = DML.matcher(s)).matches()) {
            // DML is never run: the table only has to be listed in the settings, an insert always
            // reports one row and an update or delete zero rows, and with auto-commit off only the
            // pending count grows, whereas a real database changes and counts the rows it touches.
            if (table(m.group(2)) == null) {
                fail(w, cursor, 942, "ORA-00942: table or view does not exist");
                return;
            }
            if (!current.autoCommit)
                current.pending++;
            done(w, cursor, u.startsWith("INSERT") ? 1 : 0);
        } else {
            // Every statement not matched above, however valid, is refused with ORA-00900, unlike
            // a real database, which parses and runs it.
            fail(w, cursor, 900, "ORA-00900: invalid SQL statement");
        }
    }

    // A one-row, one-column VARCHAR2 select: 8, 16 DCB, 6 RXH, 7 RXD, then 4 with 1403.
    private void select(Writer w, int cursor, String columnName, String value)
    {
        byte[] v = bytes(value);
        StandInSettings.Column c = new StandInSettings.Column();
        c.name = columnName;
        c.type = 1;
        c.size = Math.max(v.length, 1);
        w.u8(8).b2(cursor).b4(1);
        w.u8(16).b2(1);
        column(w, c);
        w.u8(6).b2(0).b2(1);
        w.u8(7).clr(v);
        error(w, 1403, "ORA-01403: no data found", cursor, 1);
    }

    private void done(Writer w, int cursor, int rows)
    {
        w.u8(8).b2(cursor).b4(rows);
        status(w);
    }

    private void fail(Writer w, int cursor, int code, String message)
    {
        w.u8(8).b2(cursor).b4(0);
        error(w, code, message, cursor, 0);
    }

    // ---------------------------------------------------------------- time zone transitions

    private void tzTransitions(Writer w, int cursor, List<byte[]> values)
    {
        ZoneId zone = values.isEmpty() ? null : st.tzregions.get((int) number(values.get(0)));
        if (zone == null) {
            fail(w, cursor, 1882, "ORA-01882: timezone region not found");
            return;
        }
        w.u8(8).b2(cursor).b4(1);
        w.u8(7).clr(transitions(zone));
        status(w);
    }

    // An Oracle NUMBER (positive integer part only), with or without its length byte in front.
    private static long number(byte[] b)
    {
        int off = b.length > 0 && (b[0] & 0xff) == b.length - 1 ? 1 : 0;
        if (off >= b.length || (b[off] & 0xff) == 0x80)
            return 0;
        int exponent = (b[off] & 0xff) - 0xC1;   // value = d0.d1d2... x 100^exponent
        long v = 0;
        for (int i = off + 1; i < b.length; i++) {
            int power = exponent - (i - off - 1);
            if (power >= 0)
                v += ((b[i] & 0xff) - 1) * (long) Math.pow(100, power);
        }
        return v;
    }

    // Count byte, then 10-byte records of the transitions in 1990..2037 (UTC time of each change).
    static byte[] transitions(ZoneId zone)
    {
        ZoneRules rules = zone.getRules();
        Instant start = Instant.parse("1990-01-01T00:00:00Z");
        Instant end = Instant.parse("2038-01-01T00:00:00Z");
        List<Instant> at = new ArrayList<>();
        for (ZoneOffsetTransition t = rules.nextTransition(start); t != null && t.getInstant().isBefore(end)
                && at.size() < 255; t = rules.nextTransition(t.getInstant()))
            at.add(t.getInstant());
        if (at.isEmpty())
            at.add(start);
        byte[] out = new byte[1 + 10 * at.size()];
        out[0] = (byte) at.size();
        for (int i = 0; i < at.size(); i++) {
            Instant instant = at.get(i);
            LocalDateTime d = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
            int standard = rules.getStandardOffset(instant).getTotalSeconds();
            int dst = (rules.getOffset(instant).getTotalSeconds() - standard) / 60;
            int o = 1 + 10 * i;
            out[o] = (byte) (d.getYear() / 100 + 100);
            out[o + 1] = (byte) (d.getYear() % 100 + 100);
            out[o + 2] = (byte) d.getMonthValue();
            out[o + 3] = (byte) d.getDayOfMonth();
            out[o + 4] = (byte) (d.getHour() + 1);
            out[o + 5] = (byte) (d.getMinute() + 1);
            out[o + 6] = 0;
            out[o + 7] = (byte) (standard / 3600);
            out[o + 8] = (byte) (standard % 3600 / 60);
            out[o + 9] = (byte) dst;
        }
        return out;
    }

    // ---------------------------------------------------------------- the other calls

    private void autoCommit(boolean on, Writer w)
    {
        server.log(on ? "OCOMON" : "OCOMOFF");
        if (current != null) {
            current.autoCommit = on;
            if (on)
                current.pending = 0;
        }
        status(w);
    }

    // Body per TTIFUN_ORPC.streamOut; reply 8 with no special values.
    private void orpc(Reader r, Writer w)
    {
        r.b4();
        r.b4();
        r.u8();
        r.b4();
        r.u8();
        r.b4();
        r.u8();
        r.b4();
        r.u8();
        r.b4();
        r.u8();
        for (int i = 0; i < 2; i++) {
            r.u8();
            r.b4();
            r.u8();
        }
        r.b4();
        r.b4();
        r.b4();
        server.log("ORPC");
        w.u8(8).b2(0);
        status(w);
    }

    /*
     * Temporary LOBs in a per-connection store. The locator is the client's buffer, filled on
     * create with "SILB" and the LOB id (4 bytes big-endian). Offsets are 1-based byte offsets and
     * amounts are byte counts. A read answers 14 (CLR of the bytes) before the 8; a write takes the
     * 14 message that follows the call in the same request. Any operation but create on a locator
     * not in the store (never created, or freed) answers ORA-22275.
     */
    private void olobops(Reader r, Writer w)
    {
        boolean v10 = st.version >= 1000000000L;
        boolean hasSource = r.u8() != 0;
        int sourceLength = r.b4();
        boolean hasDestination = r.u8() != 0;
        int destinationLength = r.b4();
        long offset = 0;
        if (v10) {
            r.u8();
            r.u8();
        } else {
            offset = r.b8();
            r.b4();
        }
        boolean hasCharset = r.u8() != 0;
        boolean amountBefore10 = r.u8() != 0;
        boolean hasNullIndicator = r.u8() != 0;
        int operation = r.b4();
        r.u8();
        int scnCount = r.b4();
        boolean amountFrom10 = false;
        if (v10) {
            offset = r.b8();
            r.b4();
            amountFrom10 = r.u8() != 0;
            if (st.version >= 1002000000L)
                r.raw(6);
        }
        byte[] source = hasSource ? r.raw(sourceLength) : new byte[0];
        byte[] destination = hasDestination ? r.raw(destinationLength) : new byte[0];
        int charset = hasCharset ? r.b2() : 0;
        long amount = amountBefore10 ? r.b8() : 0;
        for (int i = 0; i < scnCount; i++)
            r.b4();
        if (amountFrom10)
            amount = r.b8();
        boolean wantAmount = amountBefore10 || amountFrom10;
        byte[] data = null;
        if (r.peek(0) == 14) {
            r.u8();
            data = r.clr();
        }
        server.log("OLOBOPS " + lobOperationName(operation));

        // Locators that a real server issues for LOBs stored in tables are not recognized here, so
        // only temporary LOBs made on this same connection can be used, and they disappear with
        // the connection.
        Integer id = lobId(source);
        byte[] lob = id == null ? null : lobs.get(id);
        byte[] read = null;
        if (operation == 272 ? source.length < 8 : lob == null) {
            error(w, 22275, "ORA-22275: invalid LOB locator specified", 0, 0);
            return;
        }
        switch (operation) {
            case 272: // create temporary
                id = nextLob++;
                lobs.put(id, new byte[0]);
                source[0] = 'S';
                source[1] = 'I';
                source[2] = 'L';
                source[3] = 'B';
                for (int i = 0; i < 4; i++)
                    source[4 + i] = (byte) (id >> (24 - 8 * i));
                amount = 0;
                break;
            case 273: // free temporary
                lobs.remove(id);
                break;
            case 256: // open
            case 512: // close
                break;
            case 0x4000: // chunk size
                // The chunk size is always 8132 here, whereas a real server reports the chunk size
                // of the LOB's storage.
                amount = 8132;
                break;
            default:
                if (operation == 1) {          // length
                    amount = lob.length;
                } else if (operation == 2) {   // read
                    int from = (int) Math.max(offset - 1, 0);
                    int to = (int) Math.min(lob.length, from + (amount > 0 ? amount : lob.length));
                    read = from < to ? java.util.Arrays.copyOfRange(lob, from, to) : new byte[0];
                    amount = read.length;
                } else if (operation == 32) {  // trim
                    lobs.put(id, java.util.Arrays.copyOf(lob, (int) Math.min(amount, lob.length)));
                } else if (operation == 64) {  // write
                    byte[] bytes = data == null ? new byte[0] : data;
                    int from = (int) Math.max(offset - 1, 0);
                    byte[] grown = java.util.Arrays.copyOf(lob, Math.max(lob.length, from + bytes.length));
                    System.arraycopy(bytes, 0, grown, from, bytes.length);
                    lobs.put(id, grown);
                    amount = bytes.length;
                } else {
                    // Other LOB operations, such as append, copy or erase, are not served here and
                    // get ORA-03115, though a real server carries them out.
                    error(w, 3115, "ORA-03115: unsupported network datatype or representation", 0, 0);
                    return;
                }
        }
        if (read != null)
            w.u8(14).clr(read);
        w.u8(8).raw(source).raw(destination);
        if (hasCharset)
            w.b2(charset);
        if (wantAmount)
            w.ub(amount);
        if (hasNullIndicator)
            w.b2(0);
        status(w);
    }

    private static Integer lobId(byte[] locator)
    {
        if (locator.length < 8 || locator[0] != 'S' || locator[1] != 'I' || locator[2] != 'L' || locator[3] != 'B')
            return null;
        return ((locator[4] & 0xff) << 24) | ((locator[5] & 0xff) << 16) | ((locator[6] & 0xff) << 8) | (locator[7] & 0xff);
    }

    private static String lobOperationName(int operation)
    {
        switch (operation) {
            case 1: return "GETLEN";
            case 2: return "READ";
            case 32: return "TRIM";
            case 64: return "WRITE";
            case 256: return "OPEN";
            case 272: return "TMPCREATE";
            case 273: return "TMPFREE";
            case 512: return "CLOSE";
            case 0x4000: return "GETCHUNKSIZE";
            default: return String.valueOf(operation);
        }
    }

    /*
     * XA branches by XID (format id, global transaction id, branch qualifier): 1 active, 2 ended,
     * 3 prepared. OJTASTARTEND operation 1 starts a branch (TMJOIN or TMRESUME joins a known one),
     * any other operation ends it. OJTATRAN operation 1 commits (a prepared branch, or an ended one
     * with TMONEPHASE), 2 rolls back, 3 prepares. The reply's xaRet is 0, or the XA error:
     * XAER_NOTA -4 for an unknown XID, XAER_INVAL -5 for an unknown operation, XAER_PROTO -6 out of
     * order, XAER_DUPID -8 for a second start.
     */
    private final Map<String, Integer> xaBranches = new HashMap<>();

    private static String xid(int formatId, byte[] ids, int gtridLength, int bqualLength)
    {
        return formatId + ":" + java.util.HexFormat.of().formatHex(ids, 0, gtridLength) + ":"
                + java.util.HexFormat.of().formatHex(ids, gtridLength, gtridLength + bqualLength);
    }

    // Body per TTIFUN_OJTASTARTEND.streamOut; reply 8 with xaRet and a context, then 9.
    private void ojtastartend(Reader r, Writer w)
    {
        int operation = r.b2();
        boolean hasContext = r.u8() != 0;
        int contextLength = r.b4();
        int formatId = r.b4();
        int gtridLength = r.b4();
        int bqualLength = r.b4();
        r.u8();
        r.b4(); // 128
        int flags = r.b4();
        r.b4(); // timeout
        r.u8();
        r.u8();
        r.u8();
        int internalLength = 0;
        int externalLength = 0;
        if (protocol == 11) {
            r.u8();
            internalLength = r.b4();
            r.u8();
            externalLength = r.b4();
        }
        if (hasContext)
            r.raw(contextLength);
        String xid = xid(formatId, r.raw(Math.max(gtridLength + bqualLength, 128)), gtridLength, bqualLength);
        r.u8(); // client name
        r.raw(internalLength);
        r.raw(externalLength);
        // Branches live only in this connection's map, so a branch started here cannot be
        // prepared, committed or recovered from another connection, unlike a real server, where
        // any connection can finish a prepared branch.
        Integer state = xaBranches.get(xid);
        int xaRet = 0;
        if (operation == 1) {
            if ((flags & (0x200000 | 0x8000000)) != 0 ? state == null : state != null)
                xaRet = state == null ? -4 : -8;
            else
                xaBranches.put(xid, 1);
        } else if (state == null) {
            xaRet = -4;
        } else if (state != 1) {
            xaRet = -6;
        } else {
            xaBranches.put(xid, 2);
        }
        server.log("OJTASTARTEND " + operation + " flags=" + flags + " xaRet=" + xaRet);
        byte[] context = {'S', 'I', 'X', 'A', 0, 0, 0, (byte) operation};
        w.u8(8).b4(xaRet).b4(context.length).raw(context);
        status(w);
    }

    // Body per TTIFUN_OJTATRAN.streamOut; reply 8 with xaRet, then 9.
    private void ojtatran(Reader r, Writer w)
    {
        int operation = r.b2();
        r.u8();
        int contextLength = r.b4();
        int formatId = r.b4();
        int gtridLength = r.b4();
        int bqualLength = r.b4();
        r.u8();
        r.b4(); // 128
        r.b4(); // timeout
        int flags = r.b4();
        r.u8();
        r.raw(contextLength);
        if (st.version >= 1002000000L)
            r.b4();
        String xid = xid(formatId, r.raw(Math.max(gtridLength + bqualLength, 128)), gtridLength, bqualLength);
        Integer state = xaBranches.get(xid);
        int xaRet = 0;
        if (operation < 1 || operation > 3)
            xaRet = -5;
        else if (state == null)
            xaRet = -4;
        else if (operation == 3)
            xaRet = state == 2 ? 0 : -6;
        else if (operation == 1 && state != 3 && !(state == 2 && (flags & 0x40000000) != 0))
            xaRet = -6;
        if (xaRet == 0 && operation == 3)
            xaBranches.put(xid, 3);
        else if (xaRet == 0) {
            xaBranches.remove(xid);
            if (current != null) {
                current.pending = 0;
                current.savepoints.clear();
            }
        }
        server.log("OJTATRAN " + operation + " flags=" + flags + " xaRet=" + xaRet);
        w.u8(8).b4(xaRet);
        status(w);
    }

    // ---------------------------------------------------------------- ODNY

    private void odny(Reader r, Writer w)
    {
        r.u8();
        r.b2();
        boolean hasText = r.u8() != 0;
        int length = r.b4();
        r.b4();
        r.u8();
        r.u8();
        byte[] sqlBytes;
        if (wireMatches())
            sqlBytes = r.raw(length);
        else
            sqlBytes = hasText ? r.clr() : new byte[0];
        String sql = text(sqlBytes);
        server.log("ODNY " + sql);
        if (current == null) {
            error(w, 1012, "ORA-01012: not logged on", 0, 0);
            return;
        }
        Matcher m = DESCRIBE.matcher(sql);
        // Only the form "select columns from table where 0 = 1" over a table listed in the
        // settings can be described; a real server describes any query.
        if (!m.matches()) {
            error(w, 900, "ORA-00900: invalid SQL statement", 0, 0);
            return;
        }
        List<StandInSettings.Column> all = table(m.group(2));
        if (all == null) {
            error(w, 942, "ORA-00942: table or view does not exist", 0, 0);
            return;
        }
        List<StandInSettings.Column> chosen = new ArrayList<>();
        for (String name : m.group(1).split(",")) {
            name = name.trim();
            if (name.equals("*")) {
                chosen.addAll(all);
                continue;
            }
            String id = identifier(name);
            StandInSettings.Column found = null;
            for (StandInSettings.Column c : all) {
                if (c.name.equals(id))
                    found = c;
            }
            if (found == null) {
                error(w, 904, "ORA-00904: \"" + id + "\": invalid identifier", 0, 0);
                return;
            }
            chosen.add(found);
        }
        w.u8(8).b2(chosen.size());
        for (StandInSettings.Column c : chosen)
            column(w, c);
        status(w);
    }

    private List<StandInSettings.Column> table(String name)
    {
        String n = name.substring(name.lastIndexOf('.') + 1);
        return st.tables.get(identifier(n));
    }

    // One column exactly as TTIFUN_ODNY.readColumn reads it.
    private void column(Writer w, StandInSettings.Column c)
    {
        boolean character = c.type == 1 || c.type == 96 || c.type == 112;
        w.u8(c.type).u8(0).u8(1);
        if (c.type == 2 || c.type == 180 || c.type == 181 || c.type == 183 || c.type == 231)
            w.b2(c.scale);
        else
            w.u8(c.scale);
        w.b4(c.size).b4(0).b4(0).vcs(new byte[0]);
        w.b2(0).b2(character ? (c.form == 2 ? st.ncharset : st.charset) : 0).u8(c.form);
        if (st.version >= 900000000L)
            w.b4(character ? c.size : 0);
        w.u8(0).u8(0);
        w.vcs(bytes(c.name)).vcs(new byte[0]).vcs(new byte[0]);
        if (st.version >= 1000000000L)
            w.b4(0);
        if (protocol > 8 && st.version >= 1102000000L)
            w.b4(0);
    }

    // ---------------------------------------------------------------- replies and text

    // 9 status; B4 0 follows for servers from 10.0 on.
    private void status(Writer w)
    {
        w.u8(9);
        if (st.version >= 1000000000L)
            w.b4(0);
    }

    private void error(Writer w, int code, String message, int cursor, int rows)
    {
        w.u8(4).b4(code).b2(cursor).b4(rows);
        if (code != 0)
            w.vcs(bytes(message));
    }

    private boolean wireMatches()
    {
        return wireCharsetId == st.charset;
    }

    private String text(byte[] b)
    {
        return new String(b, wire);
    }

    private byte[] bytes(String s)
    {
        return s.getBytes(wire);
    }

    // A quoted identifier keeps its case; any other is upper-cased.
    private static String identifier(String name)
    {
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
            return name.substring(1, name.length() - 1);
        return name.toUpperCase(Locale.ROOT);
    }

    // "h:m", "+hh:mm", "-4:0", "-3:-30" or a region id, in minutes east of UTC; null if neither.
    // The database time zone's offset in force, in minutes; 0 when the setting can't be read.
    private int dbOffset()
    {
        Integer minutes = parseOffset(st.dbtimezone);
        return minutes == null ? 0 : minutes;
    }

    private static Integer parseOffset(String text)
    {
        String t = text.trim();
        Matcher m = Pattern.compile("([+-]?)(-?\\d{1,2}):(-?\\d{1,2})").matcher(t);
        if (m.matches()) {
            int h = Integer.parseInt(m.group(2));
            int min = Integer.parseInt(m.group(3));
            boolean negative = m.group(1).equals("-") || h < 0 || min < 0;
            int total = Math.abs(h) * 60 + Math.abs(min);
            return negative ? -total : total;
        }
        try {
            return ZoneId.of(t).getRules().getOffset(Instant.now()).getTotalSeconds() / 60;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String formatOffset(int minutes)
    {
        int a = Math.abs(minutes);
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", a / 60, a % 60);
    }
}
