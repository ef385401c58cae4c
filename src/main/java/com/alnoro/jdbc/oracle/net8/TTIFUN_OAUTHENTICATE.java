/*
 * Builds and reads the key-value messages of a login exchange. The constructor chooses FUNCode 118
 * for a non-empty user name, and 115 for an exact reauthenticate mode or an empty name. It also
 * records the terminal, the machine and the program name and id. streamOut writes a header and
 * then one of three pair lists: session id and serial number when reauthenticating, passwords once
 * encryptionKey is known, or otherwise the client details. streamIn reads pairs back. Under 118 an
 * AUTH_SESSKEY reply stores encryptionKey, switches FUNCode to 115 and turns on encrypted-password
 * mode, so a second streamOut, after setEncryptedPassword, sends the password list.
 */
package com.alnoro.jdbc.oracle.net8;

import com.alnoro.oracleutil.UtilException;

import java.net.InetAddress;
import java.sql.SQLException;

public class TTIFUN_OAUTHENTICATE extends TTIFUNDataPacket
{

    // RCS footprint:
    private static String footprint = "$Revision:   1.22.1.3  $";

    private String userName;
    private byte encryptedPassword[];
    private byte m_encryptedNewPassword[];
    private byte encryptedSessKey[];
    private int loginMode;
    private byte encryptionKey[];
    private String localhost;
    private String terminal;
    private String progName;
    private String clientHost;
    private String programID;
    private boolean wireCSmatchesOracleCS;
    private String m_sessionId;
    private String m_serialNum;
    private boolean supportLinks;
    private String m_internalName;
    private String m_externalName;
    public static int LOGINMODE_REAUTHENTICATE = 1024;
    public static int LOGINMODE_CHANGEPWD = 2;
    public static int LOGINMODE_LOGIN = 1;
    public static int LOGINMODE_PWD_ENCRYPTED = 256;
    public static int LOGINMODE_SYSDBA = 32;
    public static int LOGINMODE_SYSOPER = 64;
    public boolean receivedVFRData;
    public byte VFRData[];
    public int verifierType;

    public TTIFUN_OAUTHENTICATE(String aUserName, boolean aWireCSmatchesOracleCS, int aLoginMode, String aClientHost, String aProgName, String aProgramID, String internalName, String externalName)
    {
        m_sessionId = null;
        m_serialNum = null;
        receivedVFRData = false;
        terminal = "unknown";
        TTCCode = 3;
        // This is an exact comparison. A mode such as 1024|32 = 1056 with a non-empty user name
        // falls through to FUNCode 118, even though streamOut later tests the 1024 bit.
        if (aLoginMode == LOGINMODE_REAUTHENTICATE)
            FUNCode = 115;
        else
        if (aUserName != null && aUserName.length() > 0)
            FUNCode = 118;
        else
            FUNCode = 115;
        // The LOGIN bit is always added. For example, SYSDBA 32 becomes 33.
        loginMode = aLoginMode | LOGINMODE_LOGIN;
        m_internalName = internalName;
        m_externalName = externalName;
        // When either name is non-null, supportLinks is false and writeNameKeys adds two more
        // pairs to the reauthenticate and password lists.
        supportLinks = m_internalName == null && m_externalName == null;
        userName = aUserName;
        clientHost = aClientHost;
        try
        {
            // InetAddress.toString gives the form "hostname/address", and the slash code below
            // depends on that form.
            terminal = InetAddress.getLocalHost().toString();
        }
        catch(Exception e)
        {
            terminal = "unknownclient";
        }
        // This runs before the slash trimming, so without a client host the machine value keeps
        // the full "host/address" string.
        if (clientHost != null && clientHost.length() > 0)
            localhost = clientHost;
        else
            localhost = terminal;
        // keep only the host name part of "host/address"
        int slash = terminal.indexOf('/');
        if (slash >= 0)
            terminal = terminal.substring(0, slash);
        if (aProgName != null && aProgName.length() > 0)
            progName = aProgName;
        else
            progName = "JDBC Connect Client";
        // An empty program id is left out of the client-detail pairs in streamOut.
        if (aProgramID != null && aProgramID.length() > 0)
            programID = aProgramID;
        else
            programID = "";
        wireCSmatchesOracleCS = aWireCSmatchesOracleCS;
    }

    public String getSessionId()
    {
        return m_sessionId;
    }

    public void setSessionId(String value)
    {
        m_sessionId = value;
    }

    public String getSerialNum()
    {
        return m_serialNum;
    }

    public void setSerialNum(String value)
    {
        m_serialNum = value;
    }

    public void setEncryptedPassword(byte pw[])
    {
        if (pw == null)
            encryptedPassword = new byte[0];
        else
            encryptedPassword = pw;
    }

    public void setEncryptedNewPassword(byte pw[])
    {
        if (pw != null)
        {
            m_encryptedNewPassword = pw;
            loginMode = LOGINMODE_PWD_ENCRYPTED | LOGINMODE_CHANGEPWD;
        }
    }

    public void setEncryptedSessKey(byte ekey[])
    {
        encryptedSessKey = ekey;
    }

    public byte[] getEncryptionKey()
    {
        return encryptionKey;
    }

    public void streamOut(OracleDataConsumer out)
        throws UtilException
    {
        // A null userName is streamed as an empty name.
        byte upperCaseUserNameBytes[] = new byte[0];
        char chars[] = null;
        if (userName != null)
        {
            // Upper-cases the name one char at a time before it is encoded. The header length is
            // the byte count of the encoded result.
            chars = new char[userName.length()];
            for (int i = 0; i < userName.length(); i++)
                chars[i] = Character.toUpperCase(userName.charAt(i));

            upperCaseUserNameBytes = out.getTransliterator().encode(chars, 0, chars.length);
        }
        // The header is written in this order: byte 1, the user name byte length, loginMode, byte
        // 1, and then the pair count that each branch writes first.
        out.writeByte((byte)1);
        out.writeB4(upperCaseUserNameBytes.length);
        out.writeB4(loginMode);
        out.writeByte((byte)1);
        // Chooses the branch by a bit test. The constructor instead used an exact comparison with
        // the same value.
        if ((loginMode & LOGINMODE_REAUTHENTICATE) != 0)
        {
            // Two pairs cover the session id and serial number, and four add the two name pairs
            // from writeNameKeys.
            if (supportLinks)
                out.writeB4(2);
            else
                out.writeB4(4);
            out.writeByte((byte)1);
            out.writeByte((byte)1);
            // When the charsets match, the name bytes are written raw; otherwise they go through
            // writeCLR.
            if (wireCSmatchesOracleCS)
            {
                out.writeBytes(upperCaseUserNameBytes, 0, upperCaseUserNameBytes.length);
            } else
            {
                out.writeCLR(upperCaseUserNameBytes, 0, upperCaseUserNameBytes.length);
            }
            byte keyBytes[] = out.getTransliterator().encode("AUTH_SESSION_ID");
            out.writeB4(keyBytes.length);
            out.writeCLR(keyBytes, 0, keyBytes.length);
            keyBytes = out.getTransliterator().encode(m_sessionId);
            out.writeB4(keyBytes.length);
            out.writeCLR(keyBytes, 0, keyBytes.length);
            // Each pair ends with a B4 flag that follows its key and value.
            out.writeB4(0);
            keyBytes = out.getTransliterator().encode("AUTH_SERIAL_NUM");
            out.writeB4(keyBytes.length);
            out.writeCLR(keyBytes, 0, keyBytes.length);
            keyBytes = out.getTransliterator().encode(m_serialNum);
            out.writeB4(keyBytes.length);
            out.writeCLR(keyBytes, 0, keyBytes.length);
            out.writeB4(0);
            if (!supportLinks)
                writeNameKeys(out);
        } else
        if (encryptionKey != null)
        {
            // Counts 1 password pair, plus 2 when name keys are sent, plus 1 each for a new
            // password and a session key. For example, with names set and a new password but no
            // session key, 1 + 2 + 1 = 4.
            int KVPairs = 1;
            if (!supportLinks)
                KVPairs += 2;
            if (m_encryptedNewPassword != null)
                KVPairs++;
            if (encryptedSessKey != null)
                KVPairs++;
            out.writeB4(KVPairs);
            out.writeByte((byte)1);
            out.writeByte((byte)1);
            if (wireCSmatchesOracleCS)
            {
                out.writeBytes(upperCaseUserNameBytes, 0, upperCaseUserNameBytes.length);
            } else
            {
                out.writeCLR(upperCaseUserNameBytes, 0, upperCaseUserNameBytes.length);
            }
            byte keyBytes[] = out.getTransliterator().encode("AUTH_PASSWORD");
            out.writeB4(keyBytes.length);
            out.writeCLR(keyBytes, 0, keyBytes.length);
            // setEncryptedPassword has to run before this branch. It turns a null argument into an
            // empty array.
            out.writeB4(encryptedPassword.length);
            out.writeCLR(encryptedPassword, 0, encryptedPassword.length);
            out.writeB4(0);
            if (m_encryptedNewPassword != null)
            {
                keyBytes = out.getTransliterator().encode("AUTH_NEWPASSWORD");
                out.writeB4(keyBytes.length);
                out.writeCLR(keyBytes, 0, keyBytes.length);
                out.writeB4(m_encryptedNewPassword.length);
                out.writeCLR(m_encryptedNewPassword, 0, m_encryptedNewPassword.length);
                out.writeB4(0);
            }
            if (encryptedSessKey != null)
            {
                keyBytes = out.getTransliterator().encode("AUTH_SESSKEY");
                out.writeB4(keyBytes.length);
                out.writeCLR(keyBytes, 0, keyBytes.length);
                out.writeB4(encryptedSessKey.length);
                out.writeCLR(encryptedSessKey, 0, encryptedSessKey.length);
                // The session key pair carries flag 1, while every other pair here carries 0.
                out.writeB4(1);
            }
            if (!supportLinks)
                writeNameKeys(out);
        } else
        {
            // The program name and machine pairs are always sent. The terminal and program id
            // pairs are added only when non-empty, which makes a count of 2 to 4.
            int kvpairNr = 2;
            if (terminal != null && terminal.length() > 0)
                kvpairNr++;
            if (programID != null && programID.length() > 0)
                kvpairNr++;
            out.writeB4(kvpairNr);
            out.writeByte((byte)1);
            out.writeByte((byte)1);
            if (wireCSmatchesOracleCS)
            {
                out.writeBytes(upperCaseUserNameBytes, 0, upperCaseUserNameBytes.length);
            } else
            if (upperCaseUserNameBytes.length > 0)
            {
                out.writeCLR(upperCaseUserNameBytes, 0, upperCaseUserNameBytes.length);
            }
            byte keyBytes[] = out.getTransliterator().encode("AUTH_PROGRAM_NM");
            out.writeB4(keyBytes.length);
            out.writeCLR(keyBytes, 0, keyBytes.length);
            keyBytes = out.getTransliterator().encode(progName);
            out.writeB4(keyBytes.length);
            out.writeCLR(keyBytes, 0, keyBytes.length);
            out.writeB4(0);
            if (terminal != null && terminal.length() > 0)
            {
                keyBytes = out.getTransliterator().encode("AUTH_TERMINAL");
                out.writeB4(keyBytes.length);
                out.writeCLR(keyBytes, 0, keyBytes.length);
                keyBytes = out.getTransliterator().encode(terminal);
                out.writeB4(keyBytes.length);
                out.writeCLR(keyBytes, 0, keyBytes.length);
                out.writeB4(0);
            }
            keyBytes = out.getTransliterator().encode("AUTH_MACHINE");
            out.writeB4(keyBytes.length);
            out.writeCLR(keyBytes, 0, keyBytes.length);
            keyBytes = out.getTransliterator().encode(localhost);
            out.writeB4(keyBytes.length);
            out.writeCLR(keyBytes, 0, keyBytes.length);
            out.writeB4(0);
            if (programID != null && programID.length() > 0)
            {
                keyBytes = out.getTransliterator().encode("AUTH_PID");
                out.writeB4(keyBytes.length);
                out.writeCLR(keyBytes, 0, keyBytes.length);
                keyBytes = out.getTransliterator().encode(programID);
                out.writeB4(keyBytes.length);
                out.writeCLR(keyBytes, 0, keyBytes.length);
                out.writeB4(0);
            }
        }
    }

    public void streamIn(OracleDataProvider in)
        throws UtilException, SQLException
    {
        byte key[][];
        byte value[][];
        int flag[];
        // The pair count is read as B2, and readKeyValuePairs then fills the three parallel
        // arrays.
        int len = in.readB2();
        key = new byte[len][];
        value = new byte[len][];
        flag = new int[len];
        readKeyValuePairs(in, key, value, flag, len);
        // FUNCode still being 118 means this is the reply to the first message of the exchange.
        if (FUNCode == 118)
        {
            for (int i = 0; i < len; i++)
            {
                String keyString = in.getTransliterator().decode(key[i], 0, key[i].length);
                if (keyString.equalsIgnoreCase("AUTH_SESSKEY"))
                {
                    encryptionKey = value[i];
                    // Together with the encryptionKey just set, this sends the next streamOut down
                    // the password branch.
                    FUNCode = 115;
                    loginMode |= LOGINMODE_PWD_ENCRYPTED;
                } else
                if (keyString.equalsIgnoreCase("AUTH_VFR_DATA"))
                {
                    receivedVFRData = true;
                    VFRData = value[i];
                    // The verifier type comes from the pair's flag field, not from its value.
                    verifierType = flag[i];
                }
            }

        } else
        {
            for (int i = 0; i < key.length; i++)
            {
                String keyString = in.getTransliterator().decode(key[i], 0, key[i].length);
                if (keyString.equalsIgnoreCase("AUTH_SESSION_ID"))
                    m_sessionId = new String(value[i]);
                else
                if (keyString.equalsIgnoreCase("AUTH_SERIAL_NUM"))
                    m_serialNum = new String(value[i]);
            }

        }
    }

    void writeNameKeys(OracleDataConsumer out)
        throws UtilException
    {
        // Writes the internal-name and external-name pairs in that order, each ending with flag 0.
        byte keyBytes[] = out.getTransliterator().encode("AUTH_INTERNALNAME_");
        // Replaces the last encoded byte with zero and keeps the length. For example, the 18-byte
        // "AUTH_INTERNALNAME_" in a one-byte charset ends in 0 instead of '_'.
        keyBytes[keyBytes.length - 1] = 0;
        out.writeB4(keyBytes.length);
        out.writeCLR(keyBytes, 0, keyBytes.length);
        keyBytes = out.getTransliterator().encode(m_internalName);
        out.writeB4(keyBytes.length);
        out.writeCLR(keyBytes, 0, keyBytes.length);
        out.writeB4(0);
        keyBytes = out.getTransliterator().encode("AUTH_EXTERNALNAME_");
        keyBytes[keyBytes.length - 1] = 0;
        out.writeB4(keyBytes.length);
        out.writeCLR(keyBytes, 0, keyBytes.length);
        keyBytes = out.getTransliterator().encode(m_externalName);
        out.writeB4(keyBytes.length);
        out.writeCLR(keyBytes, 0, keyBytes.length);
        out.writeB4(0);
    }

    void readKeyValuePairs(OracleDataProvider in, byte key[][], byte value[][], int flag[], int len)
        throws UtilException, SQLException
    {
        // Each pair is read as a B4 key length with CLR key bytes, a B4 value length with CLR
        // value bytes, and a B4 flag.
        for (int i = 0; i < len; i++)
        {
            int tlen = in.readB4();
            // A length of zero or less leaves that slot null.
            if (tlen > 0)
                key[i] = in.readCLR(tlen);
            tlen = in.readB4();
            if (tlen > 0)
                value[i] = in.readCLR(tlen);
            flag[i] = in.readB4();
        }

    }

}
