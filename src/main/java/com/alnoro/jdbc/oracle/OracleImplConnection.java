package com.alnoro.jdbc.oracle;

import com.alnoro.jdbc.oracle.net8.OracleDataConsumer;
import com.alnoro.jdbc.oracle.net8.OracleDataProvider;
import com.alnoro.jdbc.oracle.net8.OracleNet8Communication;
import com.alnoro.jdbc.oracle.net8.OracleNet8NSPTACPacket;
import com.alnoro.jdbc.oracle.net8.OracleNet8NSPTCNPacket;
import com.alnoro.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.alnoro.jdbc.oracle.net8.OracleNet8NSPTRDPacket;
import com.alnoro.jdbc.oracle.net8.OracleNet8NSPTRFPacket;
import com.alnoro.jdbc.oracle.net8.TTIANODataPacket;
import com.alnoro.jdbc.oracle.net8.TTIDCBDataPacket;
import com.alnoro.jdbc.oracle.net8.TTIDTYDataPacket;
import com.alnoro.jdbc.oracle.net8.TTIFUNDataPacket;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OALL8;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OAUTHENTICATE;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OCLOSE;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OCOMMIT;
import com.alnoro.jdbc.oracle.net8.TTIFUN_ODNY;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OLOGOFF;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OOPEN;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OROLLBACK;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OSES;
import com.alnoro.jdbc.oracle.net8.TTIFUN_OVERSION;
import com.alnoro.jdbc.oracle.net8.TTIIOVDataPacket;
import com.alnoro.jdbc.oracle.net8.TTIOERDataPacket;
import com.alnoro.jdbc.oracle.net8.TTIPRODataPacket;
import com.alnoro.jdbc.oracle.net8.TTIRXDDataPacket;
import com.alnoro.jdbc.oracle.net8.TTIRXHDataPacket;
import com.alnoro.jdbc.oracle.net8.TTISPFDataPacket;
import com.alnoro.jdbc.oracle.sec.Version_10_Authentication;
import com.alnoro.jdbc.oracle.sec.Version_11_Authentication;
import com.alnoro.jdbc.oracle.sec.Version_8_Authentication;
import com.alnoro.jdbc.oracle.tns.TnsAddress;
import com.alnoro.jdbc.oracle.tns.TnsCID;
import com.alnoro.jdbc.oracle.tns.TnsConnectDescriptor;
import com.alnoro.jdbc.oracle.tns.TnsDescriptionList;
import com.alnoro.jdbc.oracle.tns.TnsFailoverMode;
import com.alnoro.jdbc.oracle.tns.TnsFile;
import com.alnoro.jdbc.oraclebase.BaseConnection;
import com.alnoro.jdbc.oraclebase.BaseConnectionProperties;
import com.alnoro.jdbc.oraclebase.BaseDriverPropertyInfos;
import com.alnoro.jdbc.oraclebase.BaseEscapeTranslator;
import com.alnoro.jdbc.oraclebase.BaseExceptions;
import com.alnoro.jdbc.oraclebase.BaseImplConnection;
import com.alnoro.jdbc.oraclebase.BaseImplDDBulkLoad;
import com.alnoro.jdbc.oraclebase.BaseImplDatabaseMetaData;
import com.alnoro.jdbc.oraclebase.BaseImplStatement;
import com.alnoro.jdbc.oraclebase.BaseSQL;
import com.alnoro.oracleutil.UtilDataConversions;
import com.alnoro.oracleutil.UtilDebug;
import com.alnoro.oracleutil.UtilException;
import com.alnoro.oracleutil.UtilSecurityContext;
import com.alnoro.oracleutil.UtilSecurityContextCreator;
import com.alnoro.oracleutil.UtilSocketCreator;
import com.alnoro.oracleutil.UtilTransliterator;
import com.alnoro.oracleutil.UtilTransliteratorForUTF8;
import com.alnoro.oracleutil.UtilTransliteratorUsingICUTable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;

import sun.io.CharToByteConverter;

/**
 * Provides a platform-independent mechanism for allowing the driver to
 * communicate with an Oracle database.  A new instance of this class is typically
 * instantiated for each new database connection.
 */

public class OracleImplConnection extends BaseImplConnection {

    /**
     * The driver version information.
     */
    private static String footprint = "$Revision:   3.162.1.13  $";

    public String m_internalName;
    public String m_externalName;
    /**
     * Cache of time zone region transitions, keyed by region number and created on first lookup.
     */
    HashMap m_tzTransitions;
    private OracleImplDDBulkLoad[] m_savedBulkLoadObjects;
    private int m_numSavedBulkLoadObjects = 0;

    //if true, user-defined schemaPattern should also include non-synonym tables from recyclebin
    boolean m_reportRecycleBin = true;

    public int getNumSavedBulkLoadObjects() {
        return m_numSavedBulkLoadObjects;
    }

    /**
     * Registers a bulk load object so that commit or rollback can finish it. Objects are compared
     * by identity, so registering the same object twice keeps one entry. The array starts with 10
     * slots and grows by 10 when full: the 11th object moves everything into a 20-slot array.
     */
    public void saveBulkLoadObject(OracleImplDDBulkLoad obj) {
        boolean found = false;
        for (int i = 0; i < m_numSavedBulkLoadObjects; i++)
            if (m_savedBulkLoadObjects[i] == obj) {
                found = true;
                break;
            }

        if (found) {
            return;
        }

        if (m_savedBulkLoadObjects == null)
            m_savedBulkLoadObjects = new OracleImplDDBulkLoad[10];
        else if (m_numSavedBulkLoadObjects == m_savedBulkLoadObjects.length) {
            OracleImplDDBulkLoad[] savedBulkLoadObjects =
                    new OracleImplDDBulkLoad[m_numSavedBulkLoadObjects + 10];
            for (int i = 0; i < m_numSavedBulkLoadObjects; i++)
                savedBulkLoadObjects[i] = m_savedBulkLoadObjects[i];
            m_savedBulkLoadObjects = savedBulkLoadObjects;
        }

        m_savedBulkLoadObjects[m_numSavedBulkLoadObjects++] = obj;
    }

    /**
     * Created either by 'auto' on Windows or during the NTLM exchange, and released in close().
     */
    UtilSecurityContext securityContext;
    public String authenticationMethodArg = null;

    private static final int NTLM_AUTHENTICATION = 0;
    private static final int CLIENT_AUTHENTICATION = 1;
    private static final int USERIDPASSWORD_AUTHENTICATION = 2;
    private static final int KERBEROS_AUTHENTICATION = 3;
    private static final int KERBEROS_USERIDPWD_AUTHENTICATION = 4;

    /**
     * This value also sizes the LOB transfer buffers, once, on first use.
     */
    public long m_maxLOBChunkSize = 1048576; //1M by default
    private byte[] m_LOBTransferByteBuffer;
    private char[] m_LOBTransferCharBuffer;

    // We cache a 2-dimensional byte buffer that is used in the VNU/INTEGER
    // conversion routines for performance reasons.

    static final int maxIntsRequiredForVNUConversion = 18;
    public int[] intBufferForVNUConversion;
    public byte[][] byteBufferForVNUConversion;
    public char[] charBufferForVNUConversion;
    public StringBuffer stringBufferForVNUConversion;

    boolean codepageOverrideNoConvert;
    boolean m_reconvertUCS2ClobData;

    static final String OVERRIDE_NOCONVERT = "NOCONVERT";
    public int maxLocatorLength;


    HashMap m_cachedProcedureParamInfo;
    boolean m_enableProcDescriptionCache;


    /**
     * The buffer is allocated once, on first use, with the chunk size in effect at that moment; a
     * later change to m_maxLOBChunkSize does not resize it. The long value is cast to int, so the
     * chunk size must fit in an int.
     */
    byte[] getLOBTransferByteBuffer() {
        if (m_LOBTransferByteBuffer == null)
            m_LOBTransferByteBuffer = new byte[(int)m_maxLOBChunkSize];
        return m_LOBTransferByteBuffer;
    }

    char[] getLOBTransferCharBuffer() {
        if (m_LOBTransferCharBuffer == null)
            m_LOBTransferCharBuffer = new char[(int)m_maxLOBChunkSize];
        return m_LOBTransferCharBuffer;
    }

    private byte[] m_bytesBuffer;
    private char[] m_charsBuffer;

    /**
     * Shared scratch buffer. It only grows, and the same array is handed out again on the next
     * call, so a caller must be finished with the contents before another buffer is requested. It
     * may be longer than size and may hold older data past what the caller writes.
     */
    public byte[] getBytesBuffer (int size) {
        if (m_bytesBuffer == null || size > m_bytesBuffer.length)
            m_bytesBuffer = new byte[size];
        return m_bytesBuffer;
    }
    /**
     * Same reuse rules as getBytesBuffer, for chars.
     */
    public char[] getCharsBuffer (int size) {
        if (m_charsBuffer == null || size > m_charsBuffer.length)
            m_charsBuffer = new char[size];
        return m_charsBuffer;
    }

    public int m_arraySendSize;
    public boolean bulkLoadCancelled;
    public TTIFUNDataPacket bulkLoadObject;

    // Drain the wire after a cancel request so the connection can be used again.
    public void clearWirePostCancel() throws SQLException {
        try {
            // After a cancel, the server may answer with a marker or with the reply to the
            // interrupted call. That reply is read through processReply with bulkLoadObject as the
            // function being answered, so its bytes are not taken as the reply to the next
            // request.
            OracleDataProvider reader = NSPTDAPacket.reader;
            reader.receive();
            // unless a marker packet arrived, the reply of the cancelled call is still pending
            if (reader.getNSPacketType() != OracleNet8Communication.NSPTMK) {
                reader.readByte();
                reader.readByte();
                processReply(bulkLoadObject);
                reader.receivePacket();
            }
            // On both paths a marker is then processed and a final reply read, leaving the wire at
            // a request boundary.
            NSPTDAPacket.CheckAndProcessMarkerPacket(new OracleDataConsumer(comm));
            NSPTDAPacket.receiveReply();
        } catch (UtilException e) {
            throw comm.exceptions.getException(e);
        }
    }

    public boolean getBatchIsJDBCCompliant() {
        return false;
    }

    public boolean supportsQueryTimeout() {
        return false;
    }

    /**
     * This is the socket of the current communication object, which makeConnectionHelper replaces
     * after a listener redirect.
     */
    public java.net.Socket getQueryTimeoutSocket() {
        return comm.socket;
    }

    public boolean supportsCancel() {
        return true;
    }

    public boolean supportsSelectStarCommaColumn() {
        return false;
    }

    public boolean supportsNativeBulkLoad () {
        return true;
    }

    public BaseImplDDBulkLoad createImplBulkLoad() {
        return new OracleImplDDBulkLoad(this);
    }

    //
    // Construct a new connection object
    //
    public OracleImplConnection () {
       
    	// We cache a 2-dimensional byte buffer that is used in the VNU/INTEGER
    	// conversion routines for performance reasons.
        intBufferForVNUConversion = new int[maxIntsRequiredForVNUConversion];
        // Row i of the VNU byte buffer holds 3 * (18 - i) bytes: row 0 has 54, row 1 has 51, and
        // so on down to row 17 with 3. The row count matches maxIntsRequiredForVNUConversion.
        byteBufferForVNUConversion = new byte[maxIntsRequiredForVNUConversion][];
        for (int i = 0; i < maxIntsRequiredForVNUConversion; i++)
            byteBufferForVNUConversion[i] = new byte[3 * (maxIntsRequiredForVNUConversion - i)] ;

        charBufferForVNUConversion = new char[150];
        stringBufferForVNUConversion = new StringBuffer(50);
        codepageOverrideNoConvert = false;
        m_reconvertUCS2ClobData = false;

        m_cachedProcedureParamInfo = null;
        m_enableProcDescriptionCache = true;

        m_bytesBuffer = null;
        m_charsBuffer = null;

        // Default array send size. open() may replace it from arraySendSize and reduces it to 128
        // for servers before 9.2.
        m_arraySendSize = 4096;
        bulkLoadCancelled = false;

        bulkLoadObject = null;

        supportsDMLWithResults          = true;
        supportsNativeBatchSQLForFailover = false;
    }

    /**
     * Opens a new cursor on the server and returns the id the server reports. A server error
     * becomes exception 6001 carrying the server's message, SQL state and code.
     */
    public short allocateCursor () throws SQLException {

        TTIFUN_OOPEN ttifunOopen = new TTIFUN_OOPEN ();
        NSPTDAPacket.appendTTISubPacket(ttifunOopen);
        NSPTDAPacket.sendRequest ();

        NSPTDAPacket.receiveReply ();
        gTTIoer.retCode = 0;
        processReply (ttifunOopen);

        if (gTTIoer.retCode != 0) {
            String[] substitutions = {gTTIoer.errMsg};
            myException = comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState (), gTTIoer.retCode);
            throw myException;
        }
        return ttifunOopen.cid;
    }

    /**
     * Returns the cached parameter description for a procedure, or null when nothing is cached for
     * it or the cache was never created.
     */
    Object getProcedureProcInfo (String procName) {
        if (m_cachedProcedureParamInfo == null)
            return null;
        return m_cachedProcedureParamInfo.get(procName);
    }

    /**
     * Does nothing when enableProcDescriptionCache is false. The map is created on first insert,
     * and an existing entry for the same name is replaced.
     */
    void addProcedureProcInfo (String procName, Object procInfo) {
        if (!m_enableProcDescriptionCache)
            return;

        if (m_cachedProcedureParamInfo == null)
            m_cachedProcedureParamInfo = new HashMap();
        else if (m_cachedProcedureParamInfo.get(procName) != null)
            m_cachedProcedureParamInfo.remove(procName);

        m_cachedProcedureParamInfo.put(procName, procInfo);
    }

    // Take a cursor out of the cursor cache; 0 if none is cached.
    public short getOpenCursor () throws SQLException {
        // Slot value 0 means empty, so cursor id 0 is never kept in or taken from the cache. The
        // cursor is removed from its slot, so two statements never receive the same cached cursor.
        for (int i = 0; i < m_cachedCursorLimit; i++) {
            if (m_oracleCursorCache[i] != 0) {
                short cursorID = m_oracleCursorCache[i];
                m_oracleCursorCache[i] = 0;
                return cursorID;
            }
        }
        return 0;
    }

    /**
     * Closes a cursor on the server. Id 0 is the no-cursor value used throughout this class and is
     * ignored without a round trip.
     */
    public void freeCursor (short cursorID) throws SQLException {
        if (cursorID == 0)
            return;

        TTIFUN_OCLOSE ttifunOclose = new TTIFUN_OCLOSE (cursorID);
        NSPTDAPacket.appendTTISubPacket(ttifunOclose);
        NSPTDAPacket.sendRequest ();

        NSPTDAPacket.receiveReply ();
        gTTIoer.retCode = 0;
        processReply (ttifunOclose);

        if (gTTIoer.retCode != 0) {
            String[] substitutions = {gTTIoer.errMsg};
            myException = comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState (), gTTIoer.retCode);
            throw myException;
        }
    }

    // Put the cursor back into the cache, or free it on the server if the cache is full.
    public void closeCursor (OracleImplStatement stmt, short cursorID) throws SQLException {
        // cursors created before the last freeAllCursors call are already gone
        if (stmt.m_savedImplConnectionCursorCacheGenerationNumber < m_cursorCacheGenerationNumber)
            return;

        // The cursor goes into the first empty slot for reuse by getOpenCursor. Only when all
        // m_cachedCursorLimit slots are taken is it closed on the server.
        for (int i = 0; i < m_cachedCursorLimit; i++) {
            if (m_oracleCursorCache[i] == 0) {
                m_oracleCursorCache[i] = cursorID;
                return;
            }
        }
        freeCursor (cursorID);
    }

    public String getUser () {
        return m_user;
    }

    public boolean getAllowMaxFloat () {
        return allowMaxFloat;
    }

    public int getNumberPrecisionScaleOption () {
        return numberPrecisionScaleOption;
    }

    public boolean getSendFloatParametersAsString () {
        return sendFloatParametersAsString;
    }

    public int getEmptyRowInsertSyntax () {
        return 3;
    }

    protected void startManualTransactionMode () throws SQLException {
    }

    /**
     * Always reports 2, the JDBC read committed level, whatever setTransactionIsolation last sent.
     */
    protected int getTransactionIsolation () throws SQLException {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public boolean isBigEndian () {
        return byteOrder == 1;
    }

    /**
     * Only the JDBC levels 2 (TRANSACTION_READ_COMMITTED) and 8 (TRANSACTION_SERIALIZABLE) are
     * mapped. Any other level raises 7009 with SQL state HY024 before anything is sent.
     */
    protected void setTransactionIsolation (int level) throws SQLException {

        String sql;
        switch (level) {
            case Connection.TRANSACTION_READ_COMMITTED:
                sql = "alter session set isolation_level = read committed";
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                sql = "alter session set isolation_level = serializable";
                break;
            default:
                throw exceptions.getException(7009, "HY024");
        }

        TTIFUN_OALL8 ttifunOall8 = new TTIFUN_OALL8(this);
        ttifunOall8.setOptions(TTIFUN_OALL8.OPT_PARSE_EXECUTE_NOPLSQL);
        ttifunOall8.setCommandText(sql);
        // The statement reuses the connection's internal cursor, which is 0 until
        // alterSessionParams sets it.
        ttifunOall8.setCursorID (m_cursorID);

        NSPTDAPacket.appendTTISubPacket(ttifunOall8);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();

        processReply (ttifunOall8);

        if (gTTIoer.retCode != 0) {
            String [] substitutions = {gTTIoer.errMsg};
            throw comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState(), gTTIoer.retCode);
        }
    }

    protected String getCatalog () throws SQLException {
        return "";
    }

    /**
     * Checks the primary properties for mutually exclusive ways of naming the target. It then
     * removes from the alternate properties the keys that would conflict with the primary style,
     * before the base class merges them. Empty strings count as absent. For example, a primary SID
     * forbids serviceName, TNSServerName and TNSNamesFile in the primary, clears them from the
     * alternate, and requires serverName in at least one of the two.
     */
    public void mergeAlternateConnectProps (BaseConnectionProperties primaryProps,
                                            BaseConnectionProperties alternateProps) throws SQLException {

        String serverName = primaryProps.get("serverName");
        if (serverName != null && serverName.length() == 0)
            serverName = null;

        String altServerName = alternateProps.get("serverName");
        if (altServerName != null && altServerName.length() == 0)
            altServerName = null;

        String sid = primaryProps.get("SID");
        if (sid != null && sid.length() == 0)
            sid = null;

        String serviceName = primaryProps.get("serviceName");
        if (serviceName != null && serviceName.length() == 0)
            serviceName = null;

        String serverType = primaryProps.get("serverType");
        if (serverType != null && serverType.length() == 0)
            serverType = null;

        String tnsnamesfile = primaryProps.get("TNSNamesFile");
        if (tnsnamesfile != null && tnsnamesfile.length() == 0)
            tnsnamesfile = null;

        String altTnsnamesfile = alternateProps.get("TNSNamesFile");
        if (altTnsnamesfile != null && altTnsnamesfile.length() == 0)
            altTnsnamesfile = null;

        String tnsServerName = primaryProps.get("TNSServerName");
        if (tnsServerName != null && tnsServerName.length() == 0)
            tnsServerName = null;

        String altTnsServerName = alternateProps.get("TNSServerName");
        if (altTnsServerName != null && altTnsServerName.length() == 0)
            altTnsServerName = null;

        // The checks run in a fixed order (SID, serviceName, TNSServerName, TNSNamesFile), so the
        // first conflict found decides which pair is named. 7026 reports two properties given
        // together, and 7025 reports a missing companion property.
        if (sid != null) {
            if (serviceName != null) {
                String[] substitutions = {"SID", "serviceName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            alternateProps.put("serviceName", null);
            if (tnsServerName != null) {
                String[] substitutions = {"SID", "TNSServerName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            alternateProps.put("TNSServerName", null);
            if (tnsnamesfile != null) {
                String[] substitutions = {"SID", "TNSNamesFile"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            alternateProps.put("TNSNamesFile", null);
            if (serverName == null && altServerName == null) {
                String[] substitutions = {"SID", "serverName"};
                throw exceptions.getException (7025, substitutions, "08001");
            }
        }
        if (serviceName != null) {
            if (tnsServerName != null) {
                String[] substitutions = {"serviceName", "TNSServerName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            alternateProps.put("TNSServerName", null);
            if (tnsnamesfile != null) {
                String[] substitutions = {"serviceName", "TNSNamesFile"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            alternateProps.put("TNSNamesFile", null);
            if (serverName == null && altServerName == null) {
                String[] substitutions = {"serviceName", "serverName"};
                throw exceptions.getException (7025, substitutions, "08001");
            }
        }
        // A TNS entry replaces the host and server type, so both are cleared from the alternate
        // properties. The names file may come from either set.
        if (tnsServerName != null) {
            if (serverName != null) {
                String[] substitutions = {"TNSServerName", "serverName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            alternateProps.put("serverName", null);
            if (serverType != null) {
                String[] substitutions = {"TNSServerName", "serverType"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            alternateProps.put("serverType", null);
            if (tnsnamesfile == null && altTnsnamesfile == null) {
                String[] substitutions = {"TNSServerName", "TNSNamesFile"};
                throw exceptions.getException (7025, substitutions, "08001");
            }
        }
        if (tnsnamesfile != null) {
            if (serverName != null) {
                String[] substitutions = {"TNSNamesFile", "serverName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            alternateProps.put("serverName", null);
            if (serverType != null) {
                String[] substitutions = {"tnsNamesFile", "serverType"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            alternateProps.put("serverType", null);
            if (tnsServerName == null && altTnsServerName == null) {
                String[] substitutions = {"TNSNamesFile", "TNSServerName"};
                throw exceptions.getException (7025, substitutions, "08001");
            }
        }
        // The base merge works on the alternate properties as already stripped above.
        super.mergeAlternateConnectProps(primaryProps, alternateProps);
    }

    // true if any column is wider than 4000, i.e. a LONG or LOB column
    public static boolean containsLongsOrLOBs (OracleColumn[] columns) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].precision > 4000)
                return true;
        }
        return false;
    }

    // The authentication method chosen for this connection (one of the *_AUTHENTICATION values).
    private int authenticationMethod;

    // Value of the 'kerberos4b16' property (-1 to 255), handed to the ANO packet; -1 by default.
    private int m_kerberos4b16 = -1;

    //ServerResultSet
    public boolean enableServerResultCache = false;

    // An array holding the oracle cursor cache
    short[] m_oracleCursorCache = null;
    // The maximum number of cursors to be cached in this array
    int m_cachedCursorLimit = 32;
    // A general generation number that is incremented everytime that
    // freeAllCursors is called.  Used by closeCursor to recognize and
    // avoid caching cursors that were created before a freeAllCursors call.
    int m_cursorCacheGenerationNumber;

    // Server version state
    public String oracleServerVersionString = null;    // e.g. "8.0.5.0.0"
    public long oracleServerVersion = 0;    // e.g. 800050000 - for comparing versions


    public String m_orgUser;   // main session username
    public String m_user;      // current effective username

    public String m_orgOracleSessionId;      // main session AUDSID
    public String m_currOracleSessionId;     // effective session AUDSID

    public String m_orgOracleSerialNum;      // main session SERIAL#
    public String m_currOracleSerialNum;     // effective session SERIAL#

    // Local time zone offset of the client, set as the session time zone
    private int m_offsethours;
    private int m_offsetminutes;

    // Database name
    public String database;

    // Connect byte order
    protected int byteOrder;	//allow package access

    private boolean allowMaxFloat = false;		//return precise value for FLOAT and REAL

    private int numberPrecisionScaleOption = 0;	//prefer getDouble/getFloat for scale!=0, getBigDecimal for scale=0

    private boolean sendFloatParametersAsString = false;		// float/real/double params are to be sent in converted to string format
    // default is to send them as binary

    private boolean supportLinks = false;

    public boolean useOAll7;

    public int m_wireProtocolVersion;

    public boolean describeAtPrepare = false;   // describe statements at prepare time

    public boolean refCursorSupport = true;	// true if REF cursor support enabled by the user

    public boolean returnSynonyms;   

    public boolean FetchTSWTZasTimestamp = false; //return timestamp with time zone as timestamp with sessiontimezone by default

    public boolean FetchDateAsTimestamp = true;

    /**
     * Internal cursor for session statements. It is 0 until alterSessionParams gets one from the
     * server, and again after setCurrentUser or resetUser frees it.
     */
    private short m_cursorID;

    public OracleNet8Communication comm; // Handle to communications

    // Oracle server character set id, as reported by the server
    public short currentOraCharset;
    
    // The original character set id reported by the server at connect time.
    public short originalReportedOraCharset;
    
    //The national character set id reported by the server in connect response
    public short originalReportedOraNCharset;

    // Oracle connection settings to send to the server
    private String m_clientHost;
    private String m_clientProgramName;
    private String m_clientProgramID;
    private String m_clientUser;

    // the JDBC API effective character set conversion object.
    UtilTransliterator transliterator = null;

    // whether or not the server reports a character set that matches
    // the database character set.
    public boolean wireCSmatchesOracleCS = true;

    // used by OracleImplResultSet calls to fill and retrieve complex column values.
    public TTIOERDataPacket gTTIoer;

    //common object shared by multiple packets to reconstruct the packet after a marker
    public OracleNet8NSPTDAPacket NSPTDAPacket;

    // generic instace used to pass around exceptions
    SQLException myException;

    // a hashtable used to lookup IN/OUT parameter info
    public Hashtable procParamInfoHashtable = null;

    // true if stringParamsMustMatchCharColumns driver property = true.
    public boolean stringParamsMustMatchCharColumns = true;

    // value of initialColumnBufferSize connection string property
    public int initialColumnBufferSize = -1;

    // The maximum number of characters that can be sent as a bind parameter of
    // JDBC type CHAR or VARCHAR.  Expressed in CHARs, instead of BYTEs, because
    // a character is defined as the largest possible character in a given
    // character set.  This value is also used as the threshold for treating a
    // CHAR/VARCHAR parameter as a long.
    public int thresholdForTreatingCharParamsAsLong;
    public int thresholdForTreatingCharParamsAsLongForNationalCharset;   //for nchar/nvarchar

    // the maximum number of bytes that can be sent as a bind parameter of
    // JDBC type BINARY or VARBINARY. This value is also used as the threshold
    // for treating a BINARY/VARBINARY parameter as a long.
    public int thresholdForTreatingBinaryParamsAsLong = 4000;

    // Size threshold for character parameters: 4000, divided by the maximum bytes
    // per character when the wire character set differs from the database one.
    public int writeCharParamAtEndOfRXDThreshold;

    // The maximum maxLen value allowed for a VARCHAR or RAW parameter.
    public int largestAllowableMaxLengthValueForVARCHARandRAWParams;

    // the maximumn number of bytes per character for the Oracle "original reported" character set.
    public int maxBytesPerCharForOriginalReportedOraCharset;

    // the maximumn number of bytes per character for the Oracle "original reported" national character set.
    public int maxBytesPerCharForOriginalReportedOraNationalCharset;


    // the starting maxlen value for JAVA_STRING parameters.
    public int initialMaxLengthValueForStringParams;


    // true if the original reported character set is a shift JIS character set
    // and the wire character set is UTF8.
    public boolean japaneseAsUTF8;

    boolean alterStatementHasBeenIssued = false;

    String databaseTimeZone = null;
    String sessionTimeZone = null;
    int tzHours = 0;
    int tzMinutes = 0;
    int sessTZHours = 0;
    int sessTZMinutes = 0;

    // Offset of the session time zone relative to the database time zone
    public int getTimeZoneHours() {
        // The offsets are fetched again from the server only when alterStatementHasBeenIssued is
        // set, and the flag is then cleared. Otherwise the values computed at connect time are
        // returned.
        if (alterStatementHasBeenIssued) {
            getSessionTimeZone();
            computeTimeZoneHoursAndMinutes();
            alterStatementHasBeenIssued = false;
        }
        return tzHours;
    }
    public int getTimeZoneMinutes() {
        if (alterStatementHasBeenIssued) {
            getSessionTimeZone();
            computeTimeZoneHoursAndMinutes();
            alterStatementHasBeenIssued = false;
        }
        return tzMinutes;
    }

    // the SESSIONTIMEZONE: +-getSessionTimeZoneHours and +-getSessionTimeZoneMinutes
    public int getSessionTimeZoneHours() {
        if (alterStatementHasBeenIssued) {
            getSessionTimeZone();
            computeTimeZoneHoursAndMinutes();
            alterStatementHasBeenIssued = false;
        }
        // This is the magnitude only; the sign of the session zone is not kept in sessTZHours.
        return sessTZHours;
    }

    public int getSessionTimeZoneMinutes() {
        if (alterStatementHasBeenIssued) {
            getSessionTimeZone();
            computeTimeZoneHoursAndMinutes();
            alterStatementHasBeenIssued = false;
        }
        return sessTZMinutes;
    }

    /**
     * Reads the connection properties, connects and authenticates, then configures the session.
     * Most unparsable or missing values are ignored, and the field keeps its default.
     */
    public void open () throws SQLException {

        m_user = connectProps.get("user");
        String password = connectProps.get("password");
        m_clientHost = connectProps.get("clientHostName");
        m_clientProgramName = connectProps.get("applicationName");
        m_clientProgramID = connectProps.get("programID");
        m_clientUser = connectProps.get("clientUser");
        authenticationMethodArg = connectProps.get("authenticationMethod");

        String allowMaxFloatArg = null;
        try {
            allowMaxFloatArg = connectProps.get("allowMaxFloat");
        } catch (Exception e) {}

        try {
            if (Integer.parseInt(connectProps.get("NumberPrecisionScale")) == 1)
                numberPrecisionScaleOption = 1;
        } catch (Exception e) {}

        // A missing or non-numeric oracleCursorCacheSize keeps 32 slots. The cache array is sized
        // once here, and the generation number starts at 0 for this connection.
        try {
            m_cachedCursorLimit = Integer.parseInt(connectProps.get("oracleCursorCacheSize"));
        } catch (Exception e) {}
        m_oracleCursorCache = new short[m_cachedCursorLimit];
        m_cursorCacheGenerationNumber = 0;

        try {
            if (Integer.parseInt(connectProps.get("describeAtPrepare")) == 1)
                describeAtPrepare = true;
        } catch (Exception e) {}

        try {
            if (connectProps.get("stringParamsMustMatchCharColumns").equalsIgnoreCase("false"))
                stringParamsMustMatchCharColumns = false;
        } catch (Exception e) {}

        // Values below -1 are ignored, which leaves -1.
        try {
            int bufferSize = Integer.parseInt(connectProps.get("initialColumnBufferSize"));
            if (bufferSize >= -1)
                initialColumnBufferSize = bufferSize;
        } catch (Exception e) {}

        String supportLinksArg = null;
        try {
            supportLinksArg = connectProps.get("supportLinks");
        } catch (Exception e) {}
        if (supportLinksArg != null && supportLinksArg.equalsIgnoreCase("true"))
            supportLinks = true;

        if (supportLinks) {
            m_internalName = null;
            m_externalName = null;
        } else {
            m_internalName = "jdbc_ttc_impl";
            m_externalName = "jdbc_1";
        }

        String wireProtocolModeArg = null;
        try {
            wireProtocolModeArg = connectProps.get("WireProtocolMode");
        } catch (Exception e) {}
        // Only the value 1 selects OALL7, and any other number selects OALL8. A non-numeric value
        // leaves useOAll7 unchanged. connectAndAuthenticate may still turn OALL7 off for a UTF8
        // wire character set.
        if (wireProtocolModeArg != null) {
            try {
                if (Integer.parseInt(wireProtocolModeArg) == 1)
                    useOAll7 = true;
                else
                    useOAll7 = false;
            } catch (Exception e) {}
        }

        String sendFloatArg = null;
        try {
            sendFloatArg = connectProps.get("sendFloatParametersAsString");
        } catch (Exception e) {}
        if (sendFloatArg != null && sendFloatArg.equalsIgnoreCase("true"))
            sendFloatParametersAsString = true;

        if (allowMaxFloatArg != null && allowMaxFloatArg.equalsIgnoreCase("true"))
            allowMaxFloat = true;

        // refCursorSupport and FetchTSWTZasTimestamp are read without a null check, so
        // connectProps must supply a value for both.
        if (connectProps.get("refCursorSupport").equalsIgnoreCase("false"))
            refCursorSupport = false;
        else
            refCursorSupport = true;

        if (connectProps.get("FetchTSWTZasTimestamp").equalsIgnoreCase("true"))
            FetchTSWTZasTimestamp = true;
        else
            FetchTSWTZasTimestamp = false;

        String fetchDateArg = null;
        try {
            fetchDateArg = connectProps.get("FetchDateAsTimestamp");
        } catch (Exception e) {}
        if (fetchDateArg != null && fetchDateArg.equalsIgnoreCase("false"))
            FetchDateAsTimestamp = false;

        // For NTLM, retry the handshake with the other ANO triplet combinations
        try {
            // The first attempt uses the packet's default ANO triplets. Only NTLM gets attempts 2
            // to 4 with other triplet pairs, and the connection status is set to 2 before each
            // retry. Earlier failures are dropped: a UtilException from the last attempt is
            // converted, and an SQLException from it propagates unchanged.
            connectAndAuthenticate(password, 1);
        } catch (Exception e) {
            if (authenticationMethod != NTLM_AUTHENTICATION) {
                if (e instanceof SQLException)
                    throw (SQLException) e;
                throw exceptions.getException(e);
            }
            try {
                setConnectionStatus(2);
                connectAndAuthenticate(password, 2);
            } catch (Exception e1) {
                try {
                    setConnectionStatus(2);
                    connectAndAuthenticate(password, 3);
                } catch (Exception e2) {
                    try {
                        setConnectionStatus(2);
                        connectAndAuthenticate(password, 4);
                    } catch (UtilException e3) {
                        throw exceptions.getException(e3);
                    }
                }
            }
        }

        // The version is queried again after login, and both the short text (for example
        // "10.2.0.1.0") and the packed number are set from it.
        String fullVersionString = getServerVersionString();
        oracleServerVersionString = parseServerVersionString(fullVersionString);
        processServerVersionString(fullVersionString);

        // The offset sent to the server is the client's offset at connect time: the raw offset
        // plus a fixed 3600000 ms while daylight saving is in effect. The added hour does not
        // depend on the zone's own daylight saving amount.
        TimeZone localZone = TimeZone.getDefault();
        int rawOffset = localZone.getRawOffset();
        if (localZone.inDaylightTime(new Date()))
            rawOffset += 3600000;

        // For a raw offset of +5:30 (19800000 ms), this gives 5 hours and (19800000 - 18000000) /
        // 60000 = 30 minutes. For -3:30 (-12600000 ms), it gives -3 hours and -30 minutes. The
        // minutes are made positive below, so the session zone is sent as '-3:30' with the sign
        // carried by the hours.
        m_offsethours = rawOffset / 3600000;
        m_offsetminutes = (rawOffset - m_offsethours * 3600000) / 60000;
        if (m_offsetminutes < 0)
            m_offsetminutes = -m_offsetminutes;

        // The server result cache option is honoured only on 11.0 (1100000000) and later servers.
        if (oracleServerVersion >= 1100000000) {
            String resultCacheArg = null;
            try {
                resultCacheArg = connectProps.get("enableServerResultCache");
            } catch (Exception e) {}
            if (resultCacheArg != null && resultCacheArg.equalsIgnoreCase("true"))
                enableServerResultCache = true;
        }

        // This must run after the version is known, because the commit behaviour step depends on
        // it. It must also run after the client offset is computed above, because the first
        // statement sends that offset.
        alterSessionParams();

        // set up the transliterator for the national character set
        try {
            // An unknown national character set id raises warning 7033 and falls back to UTF8. A
            // failure to create the transliterator is ignored and leaves the national
            // transliterator unset.
            String nationalCharsetName = mapOraCharsetToName(originalReportedOraNCharset);
            if (nationalCharsetName == null) {
                String[] errArgs = {"character set " + originalReportedOraNCharset};
                warnings.add(7033, errArgs);
                nationalCharsetName = "UTF8";
            }
            UtilTransliterator nationalTransliterator = UtilTransliterator.GetNewTransliterator(nationalCharsetName);
            comm.transliteratorForNationalCharset = nationalTransliterator;
            comm.getReader().setTransliteratorForNationalCharacterSet(nationalTransliterator);
            comm.getWriter().setTransliteratorForNationalCharacterSet(nationalTransliterator);
        } catch (UtilException e) {}

        // The user name is read back from the server in the form the server reports. If the query
        // fails, it is null.
        m_orgUser = m_user = getUsernameFromServer();

        // DBTIMEZONE is queried only on 9.0 and later servers. Older servers leave
        // databaseTimeZone null and the offsets at 0.
        if (oracleServerVersion >= 900000000) {
            databaseTimeZone = getDatabaseTimeZone();
            computeTimeZoneHoursAndMinutes();
        }

        String procCacheArg = connectProps.get("enableProcDescriptionCache");
        if (procCacheArg != null && procCacheArg.equalsIgnoreCase("false"))
            m_enableProcDescriptionCache = false;

        String arraySendSizeArg = connectProps.get("arraySendSize");
        if (arraySendSizeArg != null) {
            try {
                m_arraySendSize = Integer.parseInt(arraySendSizeArg);
            } catch (Exception e) {}
        }
        // Servers before 9.2 (902000000) take at most 128 rows per array send. Larger requested
        // sizes are reduced to 128, and smaller ones are kept.
        if (m_arraySendSize > 128 && oracleServerVersion < 902000000)
            m_arraySendSize = 128;

        String recycleBinArg = connectProps.get("reportRecycleBin");
        if (recycleBinArg != null && recycleBinArg.equalsIgnoreCase("false"))
            m_reportRecycleBin = false;

        // This must be set before the first LOB transfer, because the transfer buffers are sized
        // only once.
        String maxLOBChunkSizeArg = connectProps.get("maxLOBChunkSize");
        if (maxLOBChunkSizeArg != null) {
            try {
                m_maxLOBChunkSize = Integer.parseInt(maxLOBChunkSizeArg);
            } catch (Exception e) {}
        }

        String reconvertArg = connectProps.get("reconvertUCS2ClobData");
        if (reconvertArg != null && reconvertArg.equalsIgnoreCase("true"))
            m_reconvertUCS2ClobData = true;
    }

    private void alterSessionParams () throws SQLException {

        TTIFUN_OALL8 ttifunOall8 = new TTIFUN_OALL8(this);
        ttifunOall8.setCursorID(m_cursorID);
        ttifunOall8.setOptions(TTIFUN_OALL8.OPT_PARSE_EXECUTE_NOPLSQL);
        // The offset is sent unpadded, for example '5:30' or '-4:0', using the values computed in
        // open().
        ttifunOall8.setCommandText("ALTER SESSION SET TIME_ZONE = '" + m_offsethours + ":" + m_offsetminutes + "'");
        ttifunOall8.setParameters(null);

        NSPTDAPacket.appendTTISubPacket(ttifunOall8);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        processReply(ttifunOall8);

        if (gTTIoer.retCode == 0) {
            // sessionTimeZone keeps the same 'h:m' text. computeTimeZoneHoursAndMinutes parses it
            // without needing a leading sign or two-digit fields.
            sessionTimeZone = m_offsethours + ":" + m_offsetminutes;
            // The server may assign a cursor to this call. Keeping its id lets later internal
            // statements on this connection reuse the same cursor: isolation, savepoints, and the
            // USER and time zone queries.
            m_cursorID = ttifunOall8.getCursorID();

            String sql = " ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF'  NLS_TIMESTAMP_TZ_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF TZH:TZM' ";
            String language = System.getProperty("user.language");
            String country = System.getProperty("user.country");
            // The Japanese language and territory settings are added only when the JVM language is
            // "ja" and the country is unset or "JP".
            if (language.equalsIgnoreCase("ja") && (country == null || country.equalsIgnoreCase("JP"))) {
                sql = sql + " NLS_LANGUAGE = 'JAPANESE' ";
                sql = sql + " NLS_TERRITORY = 'JAPAN' ";
            }
            ttifunOall8.setCommandText(sql);
            ttifunOall8.setParameters(null);

            NSPTDAPacket.appendTTISubPacket(ttifunOall8);
            NSPTDAPacket.sendRequest();
            NSPTDAPacket.receiveReply();
            processReply(ttifunOall8);
        }

        // This check covers whichever statement ran last: the time zone statement if it failed,
        // otherwise the NLS statement. Either failure closes the communication layer before
        // throwing.
        if (gTTIoer.retCode != 0) {
            String[] substitutions = {gTTIoer.errMsg};
            SQLException se = comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState(), gTTIoer.retCode);
            comm.close();
            throw se;
        }

        // COMMIT_WRITE is set only on 10.2 (1002000000) and later servers. A commitBehavior value
        // other than the four listed, such as "serverDefault", sends nothing.
        if (oracleServerVersion >= 1002000000) {
            String commitBehavior = null;
            try {
                commitBehavior = connectProps.get("commitBehavior");
            } catch (Exception e) {}

            if (commitBehavior != null) {
                String commitWrite = null;
                if (commitBehavior.equalsIgnoreCase("waitImmediate"))
                    commitWrite = "IMMEDIATE,WAIT";
                else if (commitBehavior.equalsIgnoreCase("waitBatch"))
                    commitWrite = "BATCH,WAIT";
                else if (commitBehavior.equalsIgnoreCase("noWaitImmediate"))
                    commitWrite = "IMMEDIATE,NOWAIT";
                else if (commitBehavior.equalsIgnoreCase("noWaitBatch"))
                    commitWrite = "BATCH,NOWAIT";

                if (commitWrite != null) {
                    ttifunOall8.setCommandText("ALTER SESSION SET COMMIT_WRITE='" + commitWrite + "'");
                    ttifunOall8.setParameters(null);

                    NSPTDAPacket.appendTTISubPacket(ttifunOall8);
                    NSPTDAPacket.sendRequest();
                    NSPTDAPacket.receiveReply();
                    processReply(ttifunOall8);

                    // a failure here only produces a warning
                    if (gTTIoer.retCode != 0) {
                        String[] substitutions = {gTTIoer.errMsg};
                        warnings.add(6001, substitutions, gTTIoer.getSQLState(), gTTIoer.retCode);
                    }
                }
            }
        }
    }

    /**
     * Queues the session switch without sending it and records the ids as current. The switch
     * reaches the server with the next request.
     */
    private void setCurrentSession (String sessionId, String serialNum) throws SQLException {
        TTIFUN_OSES ttifunOses = new TTIFUN_OSES(sessionId, serialNum);
        NSPTDAPacket.appendTTISubPacket(ttifunOses);
        m_currOracleSessionId = sessionId;
        m_currOracleSerialNum = serialNum;
    }

    protected boolean supportsReauthentication () { return true; }

    protected String getCurrentUser () throws SQLException {
        return getUser();
    }

    /**
     * Switches to another user by reauthenticating inside the main session. The old user's cursors
     * are freed first, and a user other than the main one is logged off before the switch.
     */
    protected void setCurrentUser (String user, Properties props) throws SQLException {

        String upperUser;
        // Force userName into upper-case for proper matching
        // unless it begins and ends with a " character
        if (user.charAt(0) == '"' &&
                user.charAt(user.length() - 1) == '"') {
            // A name in surrounding double quotes keeps its case with the quotes removed; any
            // other name is upper-cased, so scott becomes SCOTT. The name must have at least one
            // character.
            upperUser = user.substring(1, user.length() - 1);
        } else {
            upperUser = user.toUpperCase();
        }

        // If current user is the same, just return
        if (upperUser.compareTo (m_user) == 0) {
            return;
        }

        // free all cached cursors in the jdbc driver and on the server
        freeAllCursors ();
        // The internal cursor belongs to the session being left, so it is closed and reset to 0.
        // alterSessionParams obtains a new one later.
        freeCursor (m_cursorID);
        m_cursorID = 0;

        // logoff the current user if the current user is not the main user.
        if (!m_user.equalsIgnoreCase (m_orgUser)) {
            // Only the main session is kept open. A secondary user's session is ended before
            // returning to the main session or switching on.
            sendLogoff ();

            // update the user and session id to main user and session
            m_user = m_orgUser;
            m_currOracleSessionId = m_orgOracleSessionId;
            m_currOracleSerialNum = m_orgOracleSerialNum;

            // return if user has not changed
            if (upperUser.compareTo (m_user) == 0) {
                return;
            }
        }

        // call a normal user OAUTHENTICATE function with a different user id else
        TTIFUN_OAUTHENTICATE ttifunOauthenticate = new TTIFUN_OAUTHENTICATE (upperUser, wireCSmatchesOracleCS, TTIFUN_OAUTHENTICATE.LOGINMODE_REAUTHENTICATE,
                m_clientHost,
                m_clientProgramName,
                m_clientProgramID, m_internalName, m_externalName);

        // set the session ids in the function to that of the main user
        ttifunOauthenticate.setSessionId (m_orgOracleSessionId);
        ttifunOauthenticate.setSerialNum (m_orgOracleSerialNum);

        NSPTDAPacket.appendTTISubPacket(ttifunOauthenticate);
        NSPTDAPacket.sendRequest ();

        NSPTDAPacket.receiveReply ();
        gTTIoer.retCode = 0;
        processReply (ttifunOauthenticate);

        if (gTTIoer.retCode != 0) {
            // restore session to the current session
            setCurrentSession(m_orgOracleSessionId, m_orgOracleSerialNum);
            String[] substitutions = {gTTIoer.errMsg};
            myException = comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState (), gTTIoer.retCode);
            throw myException;
        }

        // update user
        m_currOracleSessionId = ttifunOauthenticate.getSessionId ();
        m_currOracleSerialNum = ttifunOauthenticate.getSerialNum ();
        m_user = getUsernameFromServer ();

        // Session settings belong to the new session, so the time zone, NLS formats and commit
        // behaviour are applied again.
        alterSessionParams ();
        // Ensure that transaction isolation level is set for the newly authenticated
        // user as the current session transaction isolation level may be different.
        setTransactionIsolation(connection.getTransactionIsolation());
    }


    /**
     * Returns to the main session. The check compares references, which match because the current
     * ids are assigned from the main ids whenever the main session is current.
     */
    protected void resetUser () throws SQLException {

        // If current session is the same, just return
        if (m_currOracleSessionId == m_orgOracleSessionId && m_currOracleSerialNum == m_orgOracleSerialNum) {
            return;
        }

        // free all cached cursors in the jdbc driver and on the server
        freeAllCursors ();
        freeCursor (m_cursorID);
        m_cursorID = 0;

        // logoff the current user
        sendLogoff ();

        // reset the connection user to main session user
        setCurrentSession (m_orgOracleSessionId, m_orgOracleSerialNum);

        m_user = m_orgUser;
        m_currOracleSessionId = m_orgOracleSessionId;
        m_currOracleSerialNum = m_orgOracleSerialNum;

    }

    // Obtain the version information from the server
    private String getServerVersionString () throws SQLException {

        // Returns the server's version banner; the reply is not checked for a server error.
        TTIFUN_OVERSION ttifunOversion = new TTIFUN_OVERSION (wireCSmatchesOracleCS);

        NSPTDAPacket.appendTTISubPacket(ttifunOversion);
        NSPTDAPacket.sendRequest ();

        NSPTDAPacket.receiveReply ();

        gTTIoer.retCode = 0;
        processReply (ttifunOversion);

        return ttifunOversion.RdbmsVersion;
    }

    // Parse the version information provided by the the server
    private String parseServerVersionString(String fullVersionString) {

        String s;  //A string of the form: Oracle8 Enterprise Edition Release 8.0.5.0.0 - Beta
        // Try to extract a short prefix, something like: "8.0.5.0.0"
        int start = fullVersionString.indexOf("Release ") + 8;
        int end   = fullVersionString.indexOf(" -", start);

        // Takes the text between "Release " and the next " -". For "... Release 10.2.0.1.0 -
        // Production" that is "10.2.0.1.0". If no such span is found, the assert fires and
        // "8.0.0.0.0" is used, which packs to 800000000.
        if (start > 0 && end > 0 && end > start)
            s = fullVersionString.substring (start, end);
        else {
            UtilDebug.DDTek_assert ("cannot extract version number from Version Info", false);

            // pick something that may work:
            s = "8.0.0.0.0";
        }
        return s;
    }

    // Parse the version information provided by the the server. Extract a 9-digit
    // number that sumarizes the server version. This number can be converted back to
    // the M.m.s.p.pp version string: Major.minor.sub-minor.patch.patch-sub-patch
    private void processServerVersionString(String fullVersionString) {
        // Parse for: M.m.s.p.pp
        String s = parseServerVersionString (fullVersionString);

        // If the string cannot be split or parsed, the catch below takes the version as 800000000,
        // which is 8.0.0.0.0. That covers fewer than five dot-separated parts and any non-numeric
        // part. The search for the next dot starts one character after the part start, so each
        // middle part is read as at least one character long.
        try {
            String parts[] = new String[5];
            int start = 0;
            int end = s.indexOf('.');
            parts[0] = s.substring(start, end);

            // Now, move through the next 3 '.' marks if they look valid
            for (int i = 1; i <= 3; i++) {
                start = end + 1;
                end = s.indexOf('.', start + 1);
                parts[i] = s.substring(start, end);
            }

            // The last patch entry simply goes until the end of the string
            start = end + 1;
            end   = s.indexOf('.', start + 1);
            // The fifth part runs to the end of the string. Any further dot lands in this last
            // parse, makes it fail and sends the version to the fallback.
            parts[4] = s.substring(start, s.length ());

            // The version is packed as major*100000000 + minor*1000000 + sub-minor*10000 +
            // patch*100 + sub-patch. So "8.0.5.0.0" becomes 800050000 and "10.2.0.1.0" becomes
            // 1002000100. Every threshold in this class uses this form: 902000400 is 9.2.0.4.0,
            // 801070000 is 8.1.7.0.0 and 1002000000 is 10.2.0.0.0. Each part after the first must
            // stay below 100, or it runs into the part above it.
            oracleServerVersion = Integer.parseInt (parts[0])*100000000 +
                    Integer.parseInt (parts[1])*1000000 +
                    Integer.parseInt (parts[2])*10000 +
                    Integer.parseInt (parts[3])*100 +
                    Integer.parseInt (parts[4]);
        }
        catch (Exception e) {
            UtilDebug.DDTek_assert ("expecting 5 parts in version number string", false);
            oracleServerVersion = 800000000;
        }
    } 


    /**
     * The steps run in a fixed order: the TNS connect, then the ANO exchanges for Kerberos or
     * NTLM, then PRO, which reports the server character sets, then DTY with the chosen wire
     * character set, then the version query, then OAUTHENTICATE. The wire character set and the
     * transliterators must be in place before any text is sent.
     */
    private void connectAndAuthenticate (String password, int anoAttempt) throws UtilException, SQLException {
        TTIANODataPacket ttiAnoPacket;
        TTIPRODataPacket ttiPROpacket;
        TTIDTYDataPacket ttiDtyPacket;
        TTIFUN_OAUTHENTICATE ttifunOauthenticate;

        // create instance for exceptions
        gTTIoer = new TTIOERDataPacket (this);

        // no session cursor yet
        m_cursorID = 0;

        // error check on connect properties
        boolean hasUserID = m_user != null && m_user.length () > 0;
        boolean hasPWD = password != null && password.length () > 0;

        // map authenticationMethodArg to authenticationMethod
        if (authenticationMethodArg.equalsIgnoreCase("ntlm")) {
            authenticationMethod = NTLM_AUTHENTICATION;
            m_user = "";
        } else if (authenticationMethodArg.equalsIgnoreCase("type2")) {
            if (hasUserID) {
                authenticationMethod = USERIDPASSWORD_AUTHENTICATION;
            } else {
                authenticationMethod = NTLM_AUTHENTICATION;
            }
        } else if (authenticationMethodArg.equalsIgnoreCase("client")) {
            authenticationMethod = CLIENT_AUTHENTICATION;
            m_user = "";
        } else if (authenticationMethodArg.equalsIgnoreCase("kerberos")) {
            authenticationMethod = KERBEROS_AUTHENTICATION;
            m_user = "";
        } else if (authenticationMethodArg.equalsIgnoreCase("KerberosUIDPassword")) {
            if (hasUserID && hasPWD) {
                authenticationMethod = KERBEROS_USERIDPWD_AUTHENTICATION;
            } else {
                String[] substitutions = {"'" + authenticationMethodArg + "'"};
                throw exceptions.getException (7035, substitutions);
            }
        } else if (authenticationMethodArg.equalsIgnoreCase("UserIdPassword") ||
                authenticationMethodArg.equalsIgnoreCase("none") ) {
            if (hasUserID && hasPWD) {
                authenticationMethod = USERIDPASSWORD_AUTHENTICATION;
            } else {
                String[] substitutions = {"'" + authenticationMethodArg + "'"};
                throw exceptions.getException (7035, substitutions);
            }
        } else if (authenticationMethodArg.equalsIgnoreCase("auto")) {
            // With both user id and password, auto uses user id/password authentication.
            // Otherwise, on Windows, it uses NTLM if a type 2 security context can be created, and
            // that context is kept for the NTLM exchange. Failing that, and on every other system,
            // it uses Kerberos.
            if (hasUserID && hasPWD) {
                authenticationMethod = USERIDPASSWORD_AUTHENTICATION;
            } else {
                String osname=System.getProperty("os.name");
                if (osname != null && osname.indexOf("Windows") != -1) {
                    try {
                        securityContext = UtilSecurityContextCreator.createType2SecurityContext(
                                m_user, 2,
                                connection.getLoadLibraryPath());
                    } catch (Exception e) {}
                    if (securityContext != null) {
                        authenticationMethod = NTLM_AUTHENTICATION;
                    } else {
                        authenticationMethod = KERBEROS_AUTHENTICATION;
                    }
                } else {
                    authenticationMethod = KERBEROS_AUTHENTICATION;
                }
            }
        }

        // A new password may only be set with user id/password authentication.
        String newPassword = null; // The new password specified by the user
        try {
            newPassword = connectProps.get("newPassword");
        } catch (Exception e) {}
        if (newPassword == null)
            newPassword = "";

        // An empty value means no password change. A change is accepted only with user id/password
        // authentication, otherwise 7053 is raised before any connect.
        if ((newPassword.length() > 0) && (authenticationMethod != USERIDPASSWORD_AUTHENTICATION)) {
            throw exceptions.getException(7053);
        }


        // do a socket connect
        makeConnection ();

        // The packet handler is bound to the communication object that makeConnection left behind.
        // After a listener redirect, that is the object for the redirected socket.
        NSPTDAPacket = new OracleNet8NSPTDAPacket(comm);

        // Optional property for controlling the Kerberos '4' character expansion
        String kerberos4b16 = connectProps.get("kerberos4b16");

        if(kerberos4b16 != null){
            try{
                int val = Integer.parseInt(kerberos4b16);
                // Only -1 to 255 are accepted. Any other number, or a non-number, keeps the
                // previous value, which is -1 on a new connection.
                if(val >= -1 && val <= 255){
                    m_kerberos4b16 = val;
                }
            }catch (Exception e){/*ingore*/}
        }
        ttiAnoPacket = new TTIANODataPacket (m_kerberos4b16,exceptions);

        if (authenticationMethod == KERBEROS_AUTHENTICATION ||
                authenticationMethod == KERBEROS_USERIDPWD_AUTHENTICATION) {
            // The authenticationMethod property is set to either 'Kerberos' or 'KerberosUIDPassword'
            // Start Kerberos authentication exchanges

            ttiAnoPacket.useKerberosAuthentication();

            // first exchange
            ttiAnoPacket.kerberosStep = 1;  // set the security exchanges step number
            // Kerberos takes four exchanges. Each of the first three replies must start with an
            // ANO packet (-34), or the connection is closed and 7002 raised. The fourth message
            // expects no reply.
            NSPTDAPacket.appendTTISubPacket(ttiAnoPacket);
            NSPTDAPacket.sendRequest ();
            NSPTDAPacket.receiveReply();
            // Only the first Kerberos reply is checked for an abort by the server, which is
            // reported as 7050.
            if (NSPTDAPacket.connectionWasAbortedByServer) {
                throw exceptions.getException (7050);
            }
            if (NSPTDAPacket.getNextTTCCode() != -34) { // TTI_ANO_PACKET
                // bad tti response - bail out!
                comm.close();
                throw exceptions.getException(7002, "08001");
            }
            NSPTDAPacket.getNextNextTTISubpacket(ttiAnoPacket);

            // second exchange
            ttiAnoPacket.kerberosStep = 2;
            NSPTDAPacket.appendTTISubPacket(ttiAnoPacket);
            NSPTDAPacket.sendRequest ();

            NSPTDAPacket.receiveReply();

            if (NSPTDAPacket.getNextTTCCode() != -34) { // TTI_ANO_PACKET
                // bad tti response - bail out!
                comm.close();
                throw exceptions.getException(7002, "08001");
            }
            NSPTDAPacket.getNextNextTTISubpacket(ttiAnoPacket);

            // third exchange
            ttiAnoPacket.kerberosStep = 3;
            NSPTDAPacket.appendTTISubPacket(ttiAnoPacket);
            NSPTDAPacket.sendRequest ();
            NSPTDAPacket.receiveReply();

            if (NSPTDAPacket.getNextTTCCode() != -34) { // TTI_ANO_PACKET
                // bad tti response - bail out!
                comm.close();
                throw exceptions.getException(7002, "08001");
            }
            NSPTDAPacket.getNextNextTTISubpacket(ttiAnoPacket);

            // fourth exchange
            ttiAnoPacket.kerberosStep = 4;  // Send final Confirmation.
            NSPTDAPacket.appendTTISubPacket(ttiAnoPacket);
            NSPTDAPacket.sendRequestNoReply ();
        } else if (authenticationMethod == NTLM_AUTHENTICATION) {
            // process version 2 ctx (type 2) based ano packet

            // first exchange
            try {
                // choose the ANO triplets for this attempt
                switch (anoAttempt) {
                    // anoAttempt 1, and any other value not listed, keeps the packet's default
                    // triplets.
                    case 2:
                        ttiAnoPacket.ANO3Triplet = ttiAnoPacket.ANO3Triplet2;
                        ttiAnoPacket.ANO4Triplet = ttiAnoPacket.ANO4Triplet2;
                        break;
                    case 3:
                        ttiAnoPacket.ANO3Triplet = ttiAnoPacket.ANO3Triplet2;
                        ttiAnoPacket.ANO4Triplet = ttiAnoPacket.ANO4Triplet3;
                        break;
                    case 4:
                        ttiAnoPacket.ANO3Triplet = ttiAnoPacket.ANO3Triplet3;
                        ttiAnoPacket.ANO4Triplet = ttiAnoPacket.ANO4Triplet4;
                        break;
                    default:
                }
                NSPTDAPacket.appendTTISubPacket(ttiAnoPacket);
                NSPTDAPacket.sendRequest ();
                NSPTDAPacket.receiveReply();

                if (NSPTDAPacket.getNextTTCCode() != -34) { // TTI_ANO_PACKET
                    // bad tti response - bail out!
                    comm.close();
                    throw exceptions.getException(7002, "08001");
                }
                NSPTDAPacket.getNextNextTTISubpacket(ttiAnoPacket);
                // Do a second pass if the server asks for it
                if (ttiAnoPacket.packetType == 1) {
                    NSPTDAPacket.appendTTISubPacket(ttiAnoPacket);
                    NSPTDAPacket.sendRequest ();
                    NSPTDAPacket.receiveReply();

                    if (NSPTDAPacket.getNextTTCCode() != -34) { // TTI_ANO_PACKET
                        // bad tti response - bail out!
                        comm.close();
                        throw exceptions.getException(7002, "08001");
                    }
                    NSPTDAPacket.getNextNextTTISubpacket(ttiAnoPacket);
                }

                // A context created by 'auto' is reused. Otherwise one is created now for m_user
                // as it stands at this point.
                if (securityContext == null)
                    securityContext = UtilSecurityContextCreator.createType2SecurityContext(m_user, 2, connection.getLoadLibraryPath());

                int contextFlag = 2049;
                ttiAnoPacket.clientSecurityToken = securityContext.getSecurityToken2(null, contextFlag);
                NSPTDAPacket.appendTTISubPacket(ttiAnoPacket);
                NSPTDAPacket.sendRequest ();
                NSPTDAPacket.receiveReply();
                if (NSPTDAPacket.getNextTTCCode() != -34){ // TTI_ANO_PACKET
                    // bad tti response - bail out!
                    comm.close();
                    throw exceptions.getException(7002, "08001");
                }
                NSPTDAPacket.getNextNextTTISubpacket(ttiAnoPacket);
                // Confirmation
                ttiAnoPacket.clientSecurityToken = securityContext.getSecurityToken2(ttiAnoPacket.serverSecurityToken, contextFlag);
                NSPTDAPacket.appendTTISubPacket(ttiAnoPacket);
                NSPTDAPacket.sendRequestNoReply();
            } catch (UtilException e) {
                throw exceptions.getException(e);
            }
        }

        // Do the PRO/TTC Protocol
        ttiPROpacket = new TTIPRODataPacket ();

        NSPTDAPacket.appendTTISubPacket(ttiPROpacket);
        NSPTDAPacket.sendRequest ();
        NSPTDAPacket.receiveReply();
        int next = NSPTDAPacket.getNextTTCCode();
        // This compares only the low byte, and 0xde is the low byte of -34, the ANO packet code
        // checked in the exchanges above.
        if ((next & 0xFF) == 0xde) {
            NSPTDAPacket.getNextNextTTISubpacket(ttiAnoPacket);
            next = NSPTDAPacket.getNextTTCCode();
        }

        if (next != 1) { // TTI_PRO
            comm.close();
            throw exceptions.getException(7002, "08001");
        }

        // retrieve server charset from this PRO 
        NSPTDAPacket.getNextNextTTISubpacket(ttiPROpacket);
        // currentOraCharset starts as the server character set and may be replaced below by the
        // wire character set. originalReportedOraCharset keeps the server value for the whole
        // connection.
        currentOraCharset = (short)ttiPROpacket.srvCharSet;
        originalReportedOraCharset = currentOraCharset;
        originalReportedOraNCharset = ttiPROpacket.originalReportedOraNCharset;

        // set up the Transliterator for Oracle char set encoding conversions
        {
            String codePageOverride = null;
            String transliteratorName = null;
            short cpOverride = 0;

            codePageOverride = connectProps.get("codePageOverride");

            // With no override, the transliterator follows the server's character set, and UTF8 is
            // used for an id that mapOraCharsetToName does not know.
            if (codePageOverride == null || codePageOverride.equals(""))
            {
                transliteratorName = mapOraCharsetToName(currentOraCharset);
                if (transliteratorName == null)
                    transliteratorName = "UTF8"; //Should not happen
            }
            else
            {
                // An override that maps to an Oracle id also changes the wire character set. One
                // that does not (-1) is used as an ICU table name: "XYZ" loads "XYZ.t", and the
                // wire character set stays the server's.
                cpOverride = mapCodePageOverrideToOraCharset(codePageOverride);
                if (cpOverride == -1)
                    transliteratorName = codePageOverride;
                else
                {
                    transliteratorName = mapCodePageOverrideToName(codePageOverride);
                    currentOraCharset = cpOverride;
                }
            }

            // If the transliterator is a Unicode/UTF8 transliterator
            // replace it with an optimized UtilTransliteratorForUTF8.
            // Unless the database character set is already UTF8 or
            // the code page override carries the NOCONVERT flag,
            // the wire character set is switched to Oracle UTF8 (871).
            if (transliteratorName.equalsIgnoreCase("UTF8"))
            {
                int noConvertIndex = -1;
                if (codePageOverride != null)
                    noConvertIndex = codePageOverride.toUpperCase().indexOf(OVERRIDE_NOCONVERT);

                // The wire set is left alone when the override contains NOCONVERT, or when the
                // server already uses one of the UTF8 sets 870 to 873.
                if (!isUTF8CharacterSet(originalReportedOraCharset) && noConvertIndex == -1)
                {
                    currentOraCharset = 871; // Use Oracle UTF8 (32K)
                }

                transliterator = new UtilTransliteratorForUTF8();
            }

            else if (cpOverride == -1)
            {
                try
                {
                    String tableName = transliteratorName + ".t";
                    // A table that cannot be loaded raises 7032, naming the override.
                    transliterator = new UtilTransliteratorUsingICUTable(tableName);
                }
                catch (Exception ex)
                {
                    String[] errArgs = {codePageOverride};
                    throw exceptions.getException(7032, errArgs);
                }
            }
            else
            {
                try
                {
                    transliterator = UtilTransliterator.GetNewTransliterator(transliteratorName);
                }
                catch (UtilException ex)
                {

                    // A known Oracle id whose transliterator cannot be created falls back to 871
                    // on the wire and the UTF8 transliterator, with warnings 7033 and 6001.
                    String[] charsetArgs = {transliteratorName};
                    warnings.add(7033, charsetArgs);
                    String[] messageArgs = {ex.getMessage()};
                    warnings.add(6001, messageArgs);
                    currentOraCharset = 871; // Use Oracle UTF8 (32K)
                    transliterator = new UtilTransliteratorForUTF8();
                }
            }

            // OALL7 is not used with a Unicode wire character set;
            // issue a warning and switch to OALL8.
            if (isUTF8CharacterSet(currentOraCharset) && useOAll7)
            {
                warnings.add(7041);
                useOAll7 = false;
            }
        }

        //
        // Compare the server charset and the wire charset.  If they do not match
        // remember so it can be sent it in OAUTHENTICATE packet
        //
        if (currentOraCharset == originalReportedOraCharset)
        {
            wireCSmatchesOracleCS = true;
        }
        else
        {
            wireCSmatchesOracleCS = false;
            // srvFlags 2 is copied into the DTY flags below only when the wire and server
            // character sets differ.
            ttiPROpacket.srvFlags = 2;
        }

        if (originalReportedOraCharset == 830 ||
                originalReportedOraCharset == 832 ||
                originalReportedOraCharset == 834 ||
                originalReportedOraCharset == 838)
        {
            if (wireCSmatchesOracleCS)
                japaneseAsUTF8 = false;
            else
                japaneseAsUTF8 = true;
        }
        else
        {
            japaneseAsUTF8 = false;
        }

        // From here on the reader and writer use the same transliterator, because DTY and all
        // later text pass through it.
        comm.transliterator = transliterator;
        comm.getReader().setTransliterator(transliterator);
        comm.getWriter().setTransliterator(transliterator);

        // Do the DTY/TTC Protocol
        ttiDtyPacket = new TTIDTYDataPacket ();
        // DTY reports one character set id for both directions, the wire set chosen above.
        ttiDtyPacket.cliRIn = currentOraCharset;
        ttiDtyPacket.cliRout = currentOraCharset; 
        ttiDtyPacket.flags = (byte)ttiPROpacket.srvFlags;

        // see if there is a specified wire protocol mode
        String wireProtocolVer = connectProps.get("wireProtocolVersion");
        // The protocol version chosen here (8, 10 or 11) selects the password encryption in
        // doEncryptionForProtocolVersion. newPassword is passed into this choice.
        m_wireProtocolVersion = ttiDtyPacket.chooseWireProtocolMode (ttiPROpacket, wireProtocolVer, newPassword);

        NSPTDAPacket.appendTTISubPacket(ttiDtyPacket);
        NSPTDAPacket.sendRequest ();
        NSPTDAPacket.receiveReply();
        if (NSPTDAPacket.getNextTTCCode() != 2) { // TTI_DTY
            comm.close();
            throw exceptions.getException(7002, "08001");
        }
        NSPTDAPacket.getNextNextTTISubpacket (ttiDtyPacket);


        // Parse Server Version Information
        processServerVersionString (getServerVersionString());

        {
            // maximum locator length supported by this database version
            if (oracleServerVersion < 1000000000)
                maxLocatorLength = 86;
            else
                maxLocatorLength = 4000;
        }


        // Set the number of bytes per character for the two database character sets.
        maxBytesPerCharForOriginalReportedOraCharset = maxBytesPerChar(originalReportedOraCharset);
        maxBytesPerCharForOriginalReportedOraNationalCharset = maxBytesPerChar(originalReportedOraNCharset);

        // Data sizes over 4000 bytes for character and binary params are only
        // allowed with OALL8 against 8.1.7 or later servers.
        // This needs to come after the call to processServerVersionString.
        if (useOAll7 || oracleServerVersion < 801070000)
            largestAllowableMaxLengthValueForVARCHARandRAWParams = 4000;
        else
            largestAllowableMaxLengthValueForVARCHARandRAWParams = Integer.MAX_VALUE;

        //
        // Set thresholdForTreatingCharParamsAsLong.
        // Before 9.0.2.0.4 the 4000 byte limit is divided by the maximum
        // number of bytes per character of the database character sets;
        // from 9.0.2.0.4 on the threshold is 4000 characters.
        //
        if (oracleServerVersion < 902000400)
        {
            // Before 9.2.0.4.0 (902000400), the 4000-byte limit is converted into characters. With
            // a 3-byte set such as 871 that gives 4000 / 3 = 1333 characters; from that version on
            // the threshold is 4000 characters.
            thresholdForTreatingCharParamsAsLong = 4000 / maxBytesPerCharForOriginalReportedOraCharset;
            thresholdForTreatingCharParamsAsLongForNationalCharset = 4000 / maxBytesPerCharForOriginalReportedOraNationalCharset;
        }
        else
        {
            thresholdForTreatingCharParamsAsLong = 4000;
            thresholdForTreatingCharParamsAsLongForNationalCharset = 4000;
        }

        // If the wire and server sets match, the threshold is 4000. Otherwise it is 4000 divided
        // by the maximum bytes per character of the server set, for example 2000 for a 2-byte set.
        if (wireCSmatchesOracleCS)
            writeCharParamAtEndOfRXDThreshold = 4000;
        else
            writeCharParamAtEndOfRXDThreshold = 4000 / maxBytesPerCharForOriginalReportedOraCharset;


        String useLargeMaxLen = connectProps.get("useLargeMaxLen");
        // With useLargeMaxLen set to true, string parameters start at that threshold as their
        // maxlen; otherwise they start at 1.
        if (useLargeMaxLen != null && useLargeMaxLen.equalsIgnoreCase("true"))

            // initial JAVA_STRING param data length at prepare time
            initialMaxLengthValueForStringParams = writeCharParamAtEndOfRXDThreshold;
        else
            initialMaxLengthValueForStringParams = 1;



        // determine whether to physically login as SYSDBA or SYSOPER...
        int loginmode = 0;
        String sysLoginRoleArg = null;
        try {
            sysLoginRoleArg = connectProps.get("sysLoginRole");
        } catch (Exception ex) {}

        // Only SYSDBA and SYSOPER, in any case, change the login mode. Any other value logs in
        // with mode 0.
        if (sysLoginRoleArg != null) {
            if (sysLoginRoleArg.equalsIgnoreCase("SYSDBA")) {
                loginmode = TTIFUN_OAUTHENTICATE.LOGINMODE_SYSDBA;
            } else if (sysLoginRoleArg.equalsIgnoreCase("SYSOPER")) {
                loginmode = TTIFUN_OAUTHENTICATE.LOGINMODE_SYSOPER;
            }
        }

        // Do the OAUTHENTICATE Protocol (part 1)
        ttifunOauthenticate =
                new TTIFUN_OAUTHENTICATE (m_user, wireCSmatchesOracleCS,
                        loginmode, m_clientHost, m_clientProgramName, m_clientProgramID,
                        m_internalName, m_externalName);
        NSPTDAPacket.appendTTISubPacket(ttifunOauthenticate);
        NSPTDAPacket.sendRequest ();
        NSPTDAPacket.receiveReply();

        gTTIoer.retCode = 0;
        processReply (ttifunOauthenticate);
        // A failure of the first OAUTHENTICATE closes the connection before the exception is
        // thrown. On success, its reply supplies the key and verifier data used for the password
        // step.
        if (gTTIoer.retCode != 0) {
            String[] substitutions = {gTTIoer.errMsg};
            myException = comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState (), gTTIoer.retCode);
            comm.close(); // close connection
            throw myException;
        }

        // Only the password-based methods send a second OAUTHENTICATE with encrypted credentials.
        // For the other methods, the ids from the first reply are final.
        if ((authenticationMethod == USERIDPASSWORD_AUTHENTICATION) ||
                (authenticationMethod == KERBEROS_USERIDPWD_AUTHENTICATION)) {

            // check to see if the new password is same as old password
            if (newPassword.length() > 0 && newPassword.compareTo(password) == 0) {
                warnings.add(7054);
            }

            // build 3 fields Session Key, encrypted Password and encrypted new Password for OAUTHENTICATE
            byte[][] keys = new byte[3][];
            // keys[2] stays null unless a new password is given. For protocol 8, and for 10
            // without verifier data, keys[0] is null.
            doEncryptionForProtocolVersion (ttifunOauthenticate, m_user, password, newPassword, keys);
            ttifunOauthenticate.setEncryptedSessKey (keys[0]);
            ttifunOauthenticate.setEncryptedPassword (keys[1]);
            ttifunOauthenticate.setEncryptedNewPassword (keys[2]);

            NSPTDAPacket.appendTTISubPacket(ttifunOauthenticate);
            NSPTDAPacket.sendRequest ();
            NSPTDAPacket.receiveReply();

            gTTIoer.retCode = 0;
            processReply (ttifunOauthenticate);

            if (gTTIoer.retCode != 0) {
                String[] substitutions = {gTTIoer.errMsg};
                myException = comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState (), gTTIoer.retCode);
                comm.close(); // close connection
                throw myException;
            }
            // Save current and main session id
            m_orgOracleSessionId = m_currOracleSessionId = ttifunOauthenticate.getSessionId ();
            m_orgOracleSerialNum = m_currOracleSerialNum = ttifunOauthenticate.getSerialNum ();
        }
        else {
            // Save current and main session id
            m_orgOracleSessionId = m_currOracleSessionId = ttifunOauthenticate.getSessionId ();
            m_orgOracleSerialNum = m_currOracleSerialNum = ttifunOauthenticate.getSerialNum ();
        }
    }

    /**
     * Runs a one-row, one-column query on the internal cursor and returns the first column as
     * text. The reply must bring column descriptions, a row header and row data, in that order.
     * Any other sequence, or any exception, yields null, so every caller must handle null.
     */
    private String getColumnValueFromDatabase(String sql)
    {
        try
        {
            TTIFUN_OALL8 oall8 = new TTIFUN_OALL8(this);
            oall8.setOptions(0x8061);
            // set up the sql
            oall8.setCommandText(sql);
            oall8.setParameters(null);
            oall8.setIsSelect(true);
            oall8.setCursorID(m_cursorID);

            NSPTDAPacket.appendTTISubPacket(oall8);
            // send the packet
            NSPTDAPacket.sendRequest();
            // get the reply from the server
            NSPTDAPacket.receiveReply();

            if (processReply(oall8) != 16) // TTI_DCB
                return null;

            // get any column descriptions that were received.
            TTIDCBDataPacket ttiDcbPacket = new TTIDCBDataPacket(this);
            NSPTDAPacket.getNextNextTTISubpacket(ttiDcbPacket);

            // generate OracleColArray columns information
            OracleColumn[] columns = ttiDcbPacket.getColumns();

            if (processReply(oall8) != 6) // TTI_RXH
                return null;

            TTIRXHDataPacket rxh = new TTIRXHDataPacket();
            NSPTDAPacket.getNextNextTTISubpacket(rxh);
            if (processReply(oall8) != 7) // TTI_RXD
                return null;

            TTIRXDDataPacket rxd = new TTIRXDDataPacket(this, false, columns);
            NSPTDAPacket.getNextNextTTISubpacket(rxd);

            // Only the first column is decoded, and it is decoded with the wire transliterator.
            return comm.transliterator.decode(columns[0].data, 0, columns[0].data.length);

        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Interface object for the TIMEZONE_REGION cached data
    class TZTransition {
        /**
         * Year holds the full year. Hour and Minute are already 0-based here;
         * getTimeZoneRegionTransitions removes the plus-one storage.
         */
        int Year;
        int Month;
        int Day;
        int Hour;
        int Minute;
        int Second;

        // This is our noDstOffsetToUTC
        int OffsetHr;
        int OffsetMn;

        // Minutes to add for DST
        int Dst; 
    }

    /**
     * Each transition record in the GET_TZ_TRANSITIONS output is 10 bytes long and follows a
     * one-byte count.
     */
    static int NUM_BYTES_IN_TRANSITION = 10;

    /**
     * Returns the transitions for one time zone region, cached per region for the life of the
     * connection. A failure returns null and caches nothing, so the next call asks the server
     * again.
     */
    public TZTransition[] getTimeZoneRegionTransitions(int timezoneRegion)
    {
        int i, j,  num_transitions;
        int start;

        if (m_tzTransitions == null)
            m_tzTransitions = new HashMap();
        else
        {
            TZTransition[] transitions =
                    (TZTransition[])m_tzTransitions.get(new Integer(timezoneRegion));
            if (transitions != null)
                return transitions;
        }

        TTIRXDDataPacket rxd;

        // use a stored procedure call to fetch the data
        TTIFUN_OALL8 ttifunOall8 = new TTIFUN_OALL8(this);
        try
        {
            ttifunOall8.setOptions(1065);
            ttifunOall8.setCommandText("BEGIN DBMS_UTILITY.GET_TZ_TRANSITIONS(:V1,:V2); END;");
            ttifunOall8.setIsStoredProcCall(true);
            OracleInternalParameterSet ttifunParameters = new OracleInternalParameterSet();
            byte[] regionVNU = new byte[22];
            int len = OracleVNU.convertIntToVNU(regionVNU, 0, timezoneRegion);
            OracleInternalParameter p = ttifunParameters.getAvailableParameter();
            // The first parameter carries the region as the VNU bytes built above. The second has
            // room for 4000 bytes and receives the transition list, which is read back through p
            // after the reply.
            p.setInfo(6, 0, 0, 22, 0, 0, comm.transliterator);
            p.m_nativeDataIn = regionVNU;
            p.m_nativeDataInLength = len;
            p.m_direction = OracleInternalParameter.DIRECTION_IN;

            p = ttifunParameters.getAvailableParameter();
            p.setInfo(24, 0, 0, 4000, 0, 0, comm.transliterator);
            p.m_direction = OracleInternalParameter.DIRECTION_OUT;

            ttifunOall8.setParameters(ttifunParameters);
            ttifunOall8.setIsSelect(false);
            ttifunOall8.setCursorID(m_cursorID);
            NSPTDAPacket.appendTTISubPacket(ttifunOall8);

            rxd = new TTIRXDDataPacket(this);
            rxd.setParameters(ttifunParameters);
            NSPTDAPacket.appendTTISubPacket(rxd);

            // send the packet
            NSPTDAPacket.sendRequest();

            // get the reply from the server
            NSPTDAPacket.receiveReply();

            if (processReply(ttifunOall8) != 7) // TTI_RXD
                return null;

            NSPTDAPacket.getNextNextTTISubpacket(rxd);

            byte[] rawValue = (byte[])p.getOutputValue(0, null);


            // This is how the data will come back...
            //
            // (a) Strings and Raws come back as non-null terminated fields
            // (b) Sizes do not include a NULL
            // (c) All integer fields are returned as unsigned values
            // (d) Multi-byte integers are returned in BIG ENDIAN format

            UtilDebug.DDTek_assert("Invalid timezoneRegion", timezoneRegion <= Short.MAX_VALUE);
            int[] row = new int[NUM_BYTES_IN_TRANSITION];
            // The count is one unsigned byte, so at most 255 transitions are read. Record i starts
            // at byte 1 + 10 * i; for example, record 2 starts at byte 21.
            num_transitions = rawValue[0] & 0xff;
            TZTransition[] transitions = new TZTransition[num_transitions];

            for (i = 0; i < num_transitions; i++)
            {
                start = (i * NUM_BYTES_IN_TRANSITION) + 1;
                for (j = 0; j < NUM_BYTES_IN_TRANSITION; j++)
                    row[j] = rawValue[start + j];

                TZTransition trans = new TZTransition();
                UtilDebug.DDTek_assert("Invalid year",
                        ( ((row[0] & 0xff) - 100) * 100) + ((row[1] & 0xff) - 100) <= Short.MAX_VALUE &&
                        ( ((row[0] & 0xff) - 100) * 100) + ((row[1] & 0xff) - 100) >= 0);
                // Years use two excess-100 bytes: 120 and 108 give (20 * 100) + 8 = 2008. Hour and
                // minute are stored plus one and shifted back here. Byte 6 is not read, and Second
                // is always 0.
                trans.Year       = ( ((row[0] & 0xff) - 100) * 100) + ((row[1] & 0xff) - 100);
                trans.Month      = row[2] & 0xff;
                trans.Day        = row[3] & 0xff;
                trans.Hour       = (row[4] & 0xff) - 1;
                trans.Minute     = (row[5] & 0xff) - 1;
                trans.Second     = 0;
                trans.OffsetHr   = (row[7] & 0xff);
                trans.OffsetMn   = (row[8] & 0xff);
                UtilDebug.DDTek_assert("Invalid Dst", (row[9] & 0xff) >= 0 && (row[9] & 0xff) <= 127);
                // Dst takes the signed byte. The assert above limits it to 0 to 127, the range
                // where signed and unsigned readings agree.
                trans.Dst        = row[9];
                transitions[i]   = trans;
            }
            m_tzTransitions.put(new Integer(timezoneRegion), transitions);
            return transitions;

        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // This runs after a successful parse, an early null return or an exception, so the
            // rest of the reply is consumed before the next request. Errors while draining are
            // dropped. A cache hit returns before the try and sends nothing, so it has nothing to
            // drain.
            try
            {
                processReply(ttifunOall8);
            }
            catch (Exception e2)
            {
            }
        }
    }

    /**
     * Replaces the region code in bytes 11 and 12 of a TIMESTAMP WITH TIME ZONE value with the
     * hour and minute offset in force at that moment. If the transitions cannot be fetched, the
     * bytes are left unchanged.
     */
    public void convertTimeZoneRegionCode(byte[] timeStampTzDesc)
    {
        TZTransition[] transitions;
        short        regionCode = 0;
        TZTransition guess = null;
        int          y, m, d;
        int          hour, minute;
        int          gmtOffsetHr, gmtOffsetMn;
        int          index;

        // The region code is the low 7 bits of byte 11 followed by the top 6 bits of byte 12, 13
        // bits in all. For example, bytes 0x81 and 0x2C give (1 << 6) + (44 >> 2) = 75.
        regionCode = (short) (((timeStampTzDesc[11] & 0x7F) << 6) +
                ((timeStampTzDesc[12] & 0xFF) >> 2));

        // Check the timezone region cache
        transitions = getTimeZoneRegionTransitions(regionCode & 0xFFFF);
        if (transitions == null)
            return;

        // Read the date on the timestampTz
        y = ((timeStampTzDesc[0] & 0xFF) * 100) + (timeStampTzDesc[1] & 0xFF) - 10100;
        m = timeStampTzDesc[2] & 0xFF;
        d = timeStampTzDesc[3] & 0xFF;
        hour = (timeStampTzDesc[4] & 0xFF) - 1;
        minute = (timeStampTzDesc[5] & 0xFF) - 1;

        // Find the first entry that is just prior to the date
        for (index = 0; index < transitions.length; index++)
        {
            // The loop stops at the first transition later than the value, and the one before it
            // is the transition in force. A value earlier than every transition uses the first
            // entry. A value later than all of them leaves the loop at the end and uses the last
            // entry.
            guess = transitions[index];
            if (y < guess.Year) break;
            if (y == guess.Year)
            {
                if (m < guess.Month) break;
                if (m == guess.Month)
                {
                    if (d < guess.Day) break;
                    if (d == guess.Day)
                    {
                        if (hour < guess.Hour) break;
                        if (hour == guess.Hour && minute < guess.Minute)
                            break;
                    }
                }
            }
        }
        if (index > 0) guess = transitions[index - 1];

        // Convert the time: the standard offset (signed bytes) plus the DST minutes
        int total = (byte) guess.OffsetHr * 60 + (byte) guess.OffsetMn + guess.Dst;
        gmtOffsetHr = total / 60;
        gmtOffsetMn = total % 60;
        // The offset hours and minutes are written as raw bytes over the region code, so the
        // caller's array is changed in place.
        timeStampTzDesc[11] = (byte) gmtOffsetHr;
        timeStampTzDesc[12] = (byte) gmtOffsetMn;
    }

    /**
     * Describes the given columns of a table without fetching rows, because 'where 0=1' matches
     * nothing. The function object is kept in bulkLoadObject, which the direct path replies and
     * clearWirePostCancel read through.
     */
    public OracleColumn[] getColumnDescriptionsForTable(String tableName, String cols) throws SQLException {

        String sql = "select " + cols + " from " + tableName + " where 0=1";
        // Create new packet
        TTIFUN_ODNY ttifunOdny = new TTIFUN_ODNY (sql, this);
        NSPTDAPacket.appendTTISubPacket(ttifunOdny);

        // hold onto the function so we can use the sql and parameter info
        // as needed by processDirectPathReply functions.
        bulkLoadObject = ttifunOdny;

        // send the packet
        NSPTDAPacket.sendRequest ();

        // get the reply from the server
        NSPTDAPacket.receiveReply();

        gTTIoer.retCode = 0;
        processReply (ttifunOdny);

        // get the column descriptions
        return ttifunOdny.getColumnDescriptions();

    }


    /**
     * Returns null if the query fails.
     */
    private String getUsernameFromServer() {
        return getColumnValueFromDatabase("select USER from DUAL");
    }

    private String getDatabaseTimeZone() {
        return getColumnValueFromDatabase("select TZ_OFFSET(DBTIMEZONE) from dual");
    }

    /**
     * The result replaces sessionTimeZone even when the query fails and returns null. The next
     * computeTimeZoneHoursAndMinutes call then adds warning 7043.
     */
    private void getSessionTimeZone() {
        sessionTimeZone = getColumnValueFromDatabase("select TZ_OFFSET(sessiontimezone) from dual");
    }

    /**
     * Parses databaseTimeZone and sessionTimeZone, each in a form like "+05:30", "-03:00" or
     * "5:30", and stores session minus database in tzHours and tzMinutes. A trailing non-digit
     * after the minutes is dropped. Any parse failure adds warning 7043 and leaves tzHours and
     * tzMinutes as they were. A null databaseTimeZone counts as a failure, which is the case on
     * servers before 9.0.
     */
    private void computeTimeZoneHoursAndMinutes() {
        try {
            int index = databaseTimeZone.indexOf(':');
            String hourStr = databaseTimeZone.substring(0, index);
            boolean neg = false;
            if (hourStr.charAt(0) == '-') {
                neg = true;
                hourStr = hourStr.substring(1);
            } else if (hourStr.charAt(0) == '+') {
                hourStr = hourStr.substring(1);
            }
            int tsHourOffset = Integer.parseInt(hourStr);

            String minuteStr = databaseTimeZone.substring(index + 1);
            char lastChar = minuteStr.charAt(minuteStr.length() - 1);
            if (lastChar < '0' || lastChar > '9') {
                minuteStr = minuteStr.substring(0, minuteStr.length() - 1);
            }
            int tsMinOffset = Integer.parseInt(minuteStr);

            index = sessionTimeZone.indexOf(':');
            hourStr = sessionTimeZone.substring(0, index);
            boolean sessNeg = false;
            if (hourStr.charAt(0) == '-') {
                sessNeg = true;
                hourStr = hourStr.substring(1);
            } else if (hourStr.charAt(0) == '+') {
                hourStr = hourStr.substring(1);
            }
            // sessTZHours and sessTZMinutes hold only the magnitude. The sign stays in sessNeg and
            // is used only for the difference below.
            sessTZHours = Integer.parseInt(hourStr);

            minuteStr = sessionTimeZone.substring(index + 1);
            lastChar = minuteStr.charAt(minuteStr.length() - 1);
            if (lastChar < '0' || lastChar > '9') {
                minuteStr = minuteStr.substring(0, minuteStr.length() - 1);
            }
            sessTZMinutes = Integer.parseInt(minuteStr);

            int tsOffset = 0;
            if (neg) {
                tsOffset = -tsHourOffset*60 - tsMinOffset;
            } else {
                tsOffset = tsHourOffset*60 + tsMinOffset;
            }
            int sessOffset = 0;
            if (sessNeg) {
                sessOffset = -sessTZHours*60 - sessTZMinutes;
            } else {
                sessOffset = sessTZHours*60 + sessTZMinutes;
            }
            // Example: database "-05:00" (-300 minutes) and session "+01:00" (60 minutes) give 360
            // minutes, so 6 hours and 0 minutes. Java division truncates toward zero, so -90
            // minutes gives -1 hour and -30 minutes, both with the same sign.
            int offset = sessOffset - tsOffset;
            tzHours = offset/60;
            tzMinutes = offset%60;
        } catch (Exception e) {
            warnings.add(7043);
        }

    }

    /**
     * If code_page_override connection property is specified and we can map it to
     * Oracle character set then we use it, otherwise -1 is returned.
     */
    private short mapCodePageOverrideToOraCharset(String codePageOverride)
            throws SQLException
    {
        // NOCONVERT anywhere in the override, in any case, keeps the server's set and sets
        // codepageOverrideNoConvert. It takes precedence over any name written in front of it.
        if (codePageOverride.toUpperCase().indexOf(OVERRIDE_NOCONVERT) >= 0)
        {
            codepageOverrideNoConvert = true;
            return currentOraCharset;
        }
        else if (codePageOverride.equalsIgnoreCase("SJIS")
                || codePageOverride.equalsIgnoreCase("MS932")
                || codePageOverride.equalsIgnoreCase("ENHANCED_SJIS")
                || codePageOverride.equalsIgnoreCase("ENHANCED_SJIS_ORACLE"))
        {
            // Oracle MS932 bias database (83x)
            switch (currentOraCharset)
            {
                // The SJIS family keeps 834 or 838 when the server already uses one of them. Every
                // other server set, including non-Japanese ones, maps to 832.
                case 834: return 834;    // MS932 bias YEN character set
                case 838: return 838;    // MS932 bias TILDE character set
                case 832: default: return 832;  // Oracle MS932
            }
        }
        else if (codePageOverride.equalsIgnoreCase("UTF8"))
        {
            // If the original character set is Unicode, use it
            if (isUTF8CharacterSet(originalReportedOraCharset))
                return originalReportedOraCharset;

            // A UTF8 server set (870 to 873) is kept as it is; otherwise 871 is used.
            return 871;
        }
        else if (codePageOverride.equalsIgnoreCase("euc_jp_solaris"))
        {
            // Return solaris tag (830)
            return 830;
        }
        else
        {
            // Return invalid tag.  Caller will use the CodePageOverride

            // invalid oraCharset assuming this cannot be a valid one
            return -1;
        }
    }

    /**
     * If codePageOverride is a valid string then return it directly to be used
     * by ICU otherwise try to return something useful for default.
     */
    private  String mapCodePageOverrideToName(String codePageOverride)
            throws SQLException
    {
        // Strips NOCONVERT and everything after it, then trims, so "UTF8 NOCONVERT" becomes
        // "UTF8". Three SJIS names map to other transliterator names, and every other value is
        // returned as given after stripping.
        String tempCPO = codePageOverride;
        int offset = tempCPO.toUpperCase().indexOf(OVERRIDE_NOCONVERT);
        if (offset >= 0)
            tempCPO = tempCPO.substring(0, offset).trim();

        if (tempCPO.equalsIgnoreCase("SJIS"))
            return "ORACLE_SJIS";
        else if (tempCPO.equalsIgnoreCase("ENHANCED_SJIS"))
            return "CUSTOM_ICU_SJIS";
        else if (tempCPO.equalsIgnoreCase("ENHANCED_SJIS_ORACLE"))
            return "CUSTOM_ICU_SJIS_MS932_BIAS";
        else if (tempCPO.equalsIgnoreCase("MS932"))
            return tempCPO;
        else if (tempCPO.equalsIgnoreCase("UTF8"))
            return tempCPO;
        else if (tempCPO.equalsIgnoreCase("euc_jp_solaris"))
            return tempCPO;

        return tempCPO;
    }

    /*
     *  Returns the transliterator name for an Oracle character set id,
     *  or null if the id is not known.
     */
    private String mapOraCharsetToName(short oraCharset)
    {
        // Ids not listed return null, and the callers fall back to UTF8. The ids 870 to 873 all
        // map to the UTF8 transliterator, matching isUTF8CharacterSet.
        String name = null;

        // Try getting transliterator name for the specified Oracle character set.
        switch (oraCharset)
        {
            case 1:
            case 31: name = "ISO8859-1"; break;

            case 5: name = "37"; break;       //            EBCDIC - US/Canada
            case 6: name = "500"; break;      //            EBCDIC - Intl
            case 8: name = "285"; break;      //            EBCDIC - UK
            case 10: name = "850"; break;     //            US/European Multilingual PC
            case 32: name = "ISO8859-2"; break;
            case 33: name = "ISO8859-3"; break;
            case 34: name = "ISO8859-4"; break;
            case 35: name = "ISO8859-5"; break;
            case 36: name = "ISO8859-6"; break;
            case 37: name = "ISO8859-7"; break;
            case 38: name = "ISO8859-8"; break;
            case 39: name = "ISO8859-9"; break;
            case 46: name = "ISO8859-15"; break;
            case 167: name = "ORA167"; break;
            case 174: name = "1253"; break;    //Greek Windows
            case 178: name = "1252"; break;    //Western Windows

            case 180: name = "273"; break;    //            EBCDIC - Austria/Germany,
            case 181: name = "280"; break;    //          EBCDIC - Italy
            case 183: name = "278"; break;    //          EBCDIC - Finland/Sweden
            case 186: name = "297"; break;    //          EBCDIC - France
            case 261: name = "ROMAN8"; break;

            case 351: name = "ROMAN8"; break;
            case 352: name = "ROMAN8"; break;

            case 830: name = "EUCJP"; break;
            case 832: name = "CUSTOM_ICU_SJIS_MS932_BIAS"; break;
            case 834: name = "CUSTOM_ICU_SJISYEN_MS932_BIAS"; break;  //Yen version
            case 838: name = "CUSTOM_ICU_SJISTILDE_MS932_BIAS"; break;   //Tilde version
            case 840: name = "EUC_KR"; break;      //Korean
            case 846: name = "MS949"; break;    //Korean

            case 852: name = "GBK"; break;    //Chinese
            case 865: name = "BIG5"; break;
            case 2000: name = "UCS2"; break;
            case 870:
            case 871:
            case 872:
            case 873: name = "UTF8"; break;

            default:
                break;
        }

        return name;
    }

    // True for the Oracle UTF8 character set ids 870 through 873.
    boolean isUTF8CharacterSet(int oraCharset)
    {
        switch (oraCharset)
        {
            case 870:
            case 871:
            case 872:
            case 873:
                return true;
            default: return false;
        }
    }

    /**
     * Decrypts the session key sent by the server for the version 8 logon protocol,
     * using the user id and password.
     */
    protected byte[] decryptSessionKeyForVersion8Protocol(String uid, String pw, byte[] encrkey) throws SQLException
    {
        // chop off leading and trailing double quotes
        if ( (uid.charAt(0) == '"') &&
                (uid.charAt(uid.length() - 1) == '"'))
        {
            // Surrounding double quotes are removed from the user id. The password loses its
            // quotes only when it is longer than two characters, so a password of exactly two
            // quote characters is kept as it is.
            char[] a = new char[uid.length() - 2];
            for(int i = 0; i < a.length; i += 1)
                a[i] = uid.charAt(i + 1);
            uid = new String(a);
        }

        // Chop off leading and trailing double quotes if present
        if ( (pw != null) && (pw.length() > 2) &&
                (pw.charAt(0) == '"') &&
                (pw.charAt(pw.length() - 1) == '"') )
        {
            char[] a = new char[pw.length() - 2];
            for(int i = 0; i < a.length; i += 1)
                a[i] = pw.charAt(i + 1);
            pw = new String(a);
        }

        Version_8_Authentication authenticateLibrary = new Version_8_Authentication();
        // The last argument tells the library whether the server character set uses more than one
        // byte per character.
        byte[] USRPAS = authenticateLibrary.encryptUidPwd (uid, pw, maxBytesPerCharForOriginalReportedOraCharset > 1);

        // Ask for the decrypted session key
        return authenticateLibrary.decryptSessionKey (USRPAS, encrkey);

    }



//
// Encrypt a password for Oracle protocol 8
//

    protected byte[] encryptPasswordForVersion8Protocol(String pw, byte[] decrSesskey)  throws SQLException
    {
        // Chop off leading and trailing double quotes if present
        if ( (pw != null) && (pw.length() > 2) &&
                (pw.charAt(0) == '"') &&
                (pw.charAt(pw.length() - 1) == '"') )
        {
            char[] a = new char[pw.length() - 2];
            for(int i = 0; i < a.length; i += 1)
                a[i] = pw.charAt(i + 1);
            pw = new String(a);
        }

        Version_8_Authentication authenticateLibrary = new Version_8_Authentication();

        /* Compose the password+padding info */
        int pwLength = pw.length();
        // The password is padded with zero bytes to a multiple of 8. A length of 5 gets 3 padding
        // bytes for an 8-byte block, and a length of 16 gets none.
        int padding = (pwLength % 8 > 0 ? 8 - pwLength % 8 : 0);
        byte[] pad = new byte[pw.length() + padding];
        byte[] asciiRepOfUnpadded = null;
        try {
            asciiRepOfUnpadded = comm.transliterator.encode(pw);
        } catch(UtilException e) {
            throw exceptions.getException (7003, "08001");
        }
        // Only pw.length() bytes of the encoded password are copied into the padded block.
        System.arraycopy(asciiRepOfUnpadded, 0, pad, 0, pw.length());

        /* Ask for the encrypted password */
        byte[] response = authenticateLibrary.encryptPassword (decrSesskey, pad);

        // The result is hex text, two characters per encrypted byte, plus one final character
        // giving the padding count. An 8-byte block needs 17 bytes, ending in '3' when there are 3
        // padding bytes.
        byte[] pwHolder = new byte[pad.length*2+1];
        /* Report an error if the encrypted password does not fit */
        if (pwHolder.length < 2 * response.length){
            // Encrypted output longer than the padded input does not fit the hex holder and raises
            // 7003.
            throw exceptions.getException(7003, "08001");
        }
        else {
            for(int i=0; i<response.length; i++){
                pwHolder[i*2] = nibbleToHex((byte)((response[i] & 0xf0)>>4));
                pwHolder[i*2 +1] = nibbleToHex((byte)(response[i] & 0xf));
            }
        }
        /* the last byte holds the padding length */
        pwHolder[pwHolder.length - 1] = nibbleToHex((byte)padding);

        return pwHolder;
    }



    byte[] getSessionKeyForNewProtocol (String uid,
                                        String pw,
                                        byte[] salt) {

        Version_10_Authentication authUtil = new Version_10_Authentication (maxBytesPerCharForOriginalReportedOraCharset > 1);

        return authUtil.getSessionKey (uid, pw, salt);
    }

    byte[] encryptPasswordForNewProtocol (String pw,
                                          byte[] sessKey) throws SQLException {

        Version_10_Authentication authUtil = new Version_10_Authentication (maxBytesPerCharForOriginalReportedOraCharset > 1);
        // This encodes the password with the platform default character set, not the connection's
        // transliterator.
        byte [] aPw = pw.getBytes ();

        byte padding =0;
        // Example: a 10-byte password gets 6 padding bytes, a 16-byte block and a 33-byte result
        // whose last byte is '6'.
        if (aPw.length % 8 > 0)
            padding = (byte)(8 - aPw.length % 8);
        byte[] aPwPad = new byte[aPw.length + padding];
        System.arraycopy (aPw, 0, aPwPad, 0, aPw.length);

        byte[] ePasswd = authUtil.getEPasswd (sessKey, aPwPad);

        byte [] pwHolder = new byte [aPwPad.length * 2  + 1];
        if (pwHolder.length < 2*ePasswd.length)
            throw new SQLException ();
        else {
            UtilDataConversions.bArray2Nibbles (ePasswd, pwHolder);
        }
        pwHolder [pwHolder.length-1] = nibbleToHex (padding);
        return pwHolder;
    }

    /**
     * Encodes with the encoding an OutputStreamWriter reports by default, which is the platform
     * default. If getting or running the converter fails, String.getBytes is used with the same
     * default.
     */
    byte[] getBytesForChars (char[] chars) {
        try {
            OutputStreamWriter sw = new OutputStreamWriter (new ByteArrayOutputStream ());
            CharToByteConverter c = CharToByteConverter.getConverter (sw.getEncoding ());
            return c.convertAll (chars);
        } catch (Exception e) {
            return (new String (chars)).getBytes ();
        }
    }


    /**
     * Fills outputKeys for the second OAUTHENTICATE according to m_wireProtocolVersion. Version 8
     * gives no session key, an encrypted password and, optionally, an encrypted new password.
     * Version 10 without verifier data does the same with the newer derivation and the upper-cased
     * user id. Version 10 with verifier data, and version 11, fill slots 0 and 1 from
     * generateOAuthResponse. Any other version leaves every slot null.
     */
    void doEncryptionForProtocolVersion (TTIFUN_OAUTHENTICATE oauth,
                                         String userid,
                                         String pswd,
                                         String newPswd,
                                         byte[][] outputKeys) throws SQLException {

        byte[] encrPsw;
        byte[] sessKey;
        byte[] serverVerifier;
        char[] chars;
        byte[] byteArray;


        switch (m_wireProtocolVersion) {

            case 8:
                // There is no session key in the version 8 protocol.
                outputKeys[0] = null;

                sessKey = decryptSessionKeyForVersion8Protocol(userid, pswd, oauth.getEncryptionKey ());
                // Session key used for future encrypt new password
                outputKeys[1] = encryptPasswordForVersion8Protocol(pswd, sessKey);

                // newPswd must not be null. An empty value means no change, and slot 2 stays null.
                if (newPswd.length() > 0) {
                    outputKeys[2] = encryptPasswordForVersion8Protocol(newPswd, sessKey);
                }

                break;

            case 10:

                if (!oauth.receivedVFRData) {
                    outputKeys[0] = null;

                    // get the uppercase userid
                    chars = new char[userid.length()];
                    // Upper-casing goes character by character with Character.toUpperCase, so
                    // surrounding quotes, if present, stay in the id.
                    for (int i=0; i<userid.length(); i++) {
                        chars[i] = Character.toUpperCase (userid.charAt (i));
                    }

                    sessKey =  getSessionKeyForNewProtocol (
                            new String (chars), pswd, oauth.getEncryptionKey ());

                    // Session key used for future encrypt new password
                    outputKeys[1] = encryptPasswordForNewProtocol (pswd, sessKey);

                    if (newPswd.length () > 0) {
                        outputKeys[2] = encryptPasswordForNewProtocol (newPswd, sessKey);
                    }
                    break;
                }
                // verifier data was received: respond as for protocol version 11

            case 11:
                // Creating the response data
                if (oauth.verifierType == 2361) {
                    // verifierType 2361 gets a 64-byte response buffer and every other type gets
                    // 96 bytes; the session key buffer is 64 bytes either way.
                    encrPsw = new byte[64];
                } else {
                    encrPsw = new byte[96];
                }
                byte[] sessionKey = new byte[64];

                // get the uppercase userid
                chars = new char[userid.length ()];
                for (int i=0; i<userid.length(); i++) {
                    chars[i] = Character.toUpperCase (userid.charAt (i));
                }

                byteArray = getBytesForChars (pswd.toCharArray ());
                serverVerifier = oauth.getEncryptionKey ();


                // An exception from generateOAuthResponse is dropped, and the buffers are returned
                // as they stand.
                try {
                    // Perform hashing and signature on the data.
                    Version_11_Authentication.generateOAuthResponse (oauth.verifierType,
                            oauth.VFRData, new String (chars), pswd, byteArray, serverVerifier,
                            encrPsw, sessionKey);

                } catch (Exception e) {
                }

                // Save encrypted password obtained
                outputKeys[0] = encrPsw;
                outputKeys[1] = sessionKey;
                break;

            default:
                break;
        }

    }

    //
    // return a Hex character representing the byte with a hex value from 0-F
    //
    private byte nibbleToHex(byte nibble) {
        // Only the low four bits count: 11 gives 'A' + 1 = 'B', 3 gives '3', and 0x1F is treated
        // as 0x0F and gives 'F'.
        nibble &= 0x0f;

        if (nibble >= 10) {
            return (byte)(nibble - 10 + 'A');
        }
        return (byte)(nibble + '0');
    }


    /**
     * With TNSServerName set, this connects using the descriptor list prepared by
     * modifyUserSpecifiedConnectProperties. Otherwise it builds one descriptor from serverName,
     * portNumber, SID or serviceName, serverType, UR and SDUSize.
     */
    protected void makeConnection() throws SQLException {
        String serverName;
        String portNumber;
        String SID;
        String serviceName;
        String databaseName;
        String serverType;
        String TNSServerName;

        // See if using a named connect descriptor instead of V$ style connect info
        TNSServerName = connectProps.get("TNSServerName");
        if (TNSServerName != null && TNSServerName.length() == 0)
            TNSServerName = null;

        if (TNSServerName != null)
        {
            ArrayList connectDescriptors = connection.getOracleConnectDescriptorList();
            // In failover mode only one descriptor is tried: the one chosen by the failover index,
            // which counts from 1.
            if (connection.getFailoverMode() != 0)
            {
                int index = connection.
                        getNextTryIndexOfConnectPropListForTAF();
                TnsConnectDescriptor conDes =
                        (TnsConnectDescriptor)connectDescriptors.get(index - 1);
                setConnectionStatus(2);

                makeConnectionHelper(conDes, true);
            }

            else
            {
                boolean success = false;
                SQLException connectException = null;
                SQLException previousConnectException = null;
                int index = 0;

                // try each descriptor in turn, chaining the failures
                while (!success && index < connectDescriptors.size())
                {
                    // Descriptors are tried in list order until one connects. Each failure is
                    // chained with setNextException, so the thrown exception lists every attempt
                    // in order.
                    TnsConnectDescriptor conDes =
                            (TnsConnectDescriptor)connectDescriptors.get(index);
                    try
                    {
                        setConnectionStatus(2);

                        makeConnectionHelper(conDes, true);
                        success = true;
                    }
                    catch (SQLException e)
                    {
                        if (connectException == null)
                        {
                            connectException = e;
                            previousConnectException = e;
                        }
                        else
                        {
                            previousConnectException.setNextException(e);
                            previousConnectException = e;
                        }
                        index++;
                    }
                }

                if (!success)
                {
                    throw connectException;
                }
            }
        }

        // Otherwise, use the normal, old V$ style connect info
        else
        {
            serverName = connectProps.get ("serverName");
            portNumber = connectProps.get ("portNumber");
            SID = connectProps.get ("SID");
            serviceName = connectProps.get ("serviceName");
            serverType = connectProps.get ("serverType");
            String ur = connectProps.get ("UR");

            if (SID == null || SID.length () == 0)
            {
                if (serviceName == null || serviceName.length() == 0)
                {
                    // databaseName is used as the SID only when neither SID nor serviceName is
                    // given.
                    databaseName = connectProps.get ("databaseName");
                    if (databaseName != null && databaseName.length () > 0)
                    {
                        SID = databaseName;
                    }
                }
            }

            // error
            if (serverName == null) {
                throw exceptions.getException (7012, "08001");
            }

            // SDUSize must lie in 512 to 32767. Any other value, or a missing one, keeps 8192.
            int Sdu = 8192; // default value
            try {
                String value = connectProps.get("SDUSize");
                int v = Integer.parseInt (value);
                if (v >= 512 && v <= 32767) {
                    Sdu = v;
                }
            } catch (Exception e) {
            }

            makeConnectionHelper
                    (new TnsConnectDescriptor (
                           serverName,
                           portNumber, 
                           serviceName,
                           SID, 
                           serverType, 
                           ur, 
                           Sdu, 
                           exceptions), false);                          
        }
    }


    // Opens the socket for the given connect descriptor and performs the
    // TNS connect handshake, following redirects from the listener.
    void makeConnectionHelper (TnsConnectDescriptor cd, boolean usingTNSNames) throws SQLException
    {
        int doneConnect = 0;
        TnsCID cid = new TnsCID (m_clientUser);
        String connectString = cd.getConnectString (cid);
        String hostname = cd.getAddress().getHost();
        int port = cd.getAddress().getPort();
        // For TNS entries, SSL follows the address protocol (TCPS). Otherwise the encryptionMethod
        // property must equal SSL, in any case.
        boolean useSSLSocket = false;

        // Are we using a TNSNames descriptor?
        if (usingTNSNames)
        {
            // Yes.  Figure out whether or not the connect information from
            // the TNS Names subsystem is specifying to use SSL encryption.
            if (cd.getAddress().getProtocol() == TnsAddress.TNSPROTOCOL_TCPS)
                useSSLSocket = true;
        }
        else
        {
            // No, we've retrieved the descriptor info from the JDBC connection
            // properties collection.  Figure out whether or not the connect
            // information from those properties is specifying to use SSL
            // encryption.

            String encryptionMethod = connectProps.get("encryptionMethod");
            if ((encryptionMethod != null) &&
                    (!encryptionMethod.equalsIgnoreCase("noEncryption")) &&
                    (encryptionMethod.equalsIgnoreCase("SSL")))
            {
                useSSLSocket = true;
            }
        }

        Socket socket = null;

        Properties p = connectProps.getProperties();
        Properties actualProps = p;


        try
        {
            // Create the appropriate socket using the specified hostname and
            // port, and wire protocol level encryption specification.
            if (useSSLSocket)
            {
                // Replace a possible magic value of #SERVERNAME# with the host name for the HostNameInCertificate property
                String hostnameincert = p.getProperty ("HOSTNAMEINCERTIFICATE");
                if (hostnameincert != null && hostnameincert.equalsIgnoreCase("#SERVERNAME#")) {
                    // The copy takes p as its defaults and overrides only HOSTNAMEINCERTIFICATE,
                    // so the caller's properties are not changed.
                    actualProps = new Properties(p);
                    actualProps.put ("HOSTNAMEINCERTIFICATE", hostname);
                }
                socket = UtilSocketCreator.getSSLSocket (hostname, port, actualProps);
            }
            else {
                socket = UtilSocketCreator.getSocket (hostname, port, p);
            }

            UtilSocketCreator.applySocketBufferSizeOptions (socket, p, 65536, 0);
        }
        catch (UtilException ue)
        {
            throw exceptions.getException (ue, "08001");
        }

        // The requested SDU goes into the first connect. An accept then replaces it with the size
        // the listener agreed.
        int maxPacketSize = cd.getSDUSize();
        comm = new OracleNet8Communication(socket, this, maxPacketSize, exceptions, warnings);

        // Loops until the listener accepts. A redirect (5) closes the socket, opens one to the new
        // address and resends. Reply type 11 resends on the same socket. A refusal (4) throws, and
        // unknown types raise 7002.
        while (doneConnect == 0)
        {
            OracleNet8NSPTCNPacket packet =
                    new OracleNet8NSPTCNPacket(comm, connectString);

            if (authenticationMethod == KERBEROS_AUTHENTICATION ||
                    authenticationMethod == KERBEROS_USERIDPWD_AUTHENTICATION) {
                packet.useKerberosAuthentication = true;
            }


            // request network encryption and data integrity service (ANO) by passing a flag
            // in the connect string
            if (authenticationMethod == NTLM_AUTHENTICATION) {
                packet.setANOFlag (1);
            }

            packet.submitRequest();	// send the connect string

            switch(packet.getReplyNSPTPacketType()) {

                case 2: // accept
                {
                    OracleNet8NSPTACPacket acPacket =
                            new OracleNet8NSPTACPacket(comm);
                    acPacket.receiveReply();
                    this.byteOrder = acPacket.byteOrder;
                    comm.setMaxPacketSize(acPacket.SDUSize);
                    doneConnect = 1;
                    continue;
                }

                case 3:
                    doneConnect = 1;
                    continue;

                case 5: // redirect
                {
                    OracleNet8NSPTRDPacket rdPacket =
                            new OracleNet8NSPTRDPacket(comm);

                    rdPacket.receiveReply();
                    cd = new TnsConnectDescriptor(cd, rdPacket.conString);
                    // The same client id is used, so the redirected connect string identifies the
                    // same client.
                    connectString = cd.getConnectString (cid);

                    // Port number should never change, but who knows???
                    hostname = cd.getAddress().getHost();
                    port = cd.getAddress().getPort();

                    comm.close();

                    try
                    {
                        // Create the appropriate socket using the specified hostname and
                        // port, and wire protocol level encryption specification.
                        if (useSSLSocket)
                            socket = UtilSocketCreator.getSSLSocket (hostname, port, actualProps);
                        else
                            socket = UtilSocketCreator.getSocket (hostname, port, p);
                    }
                    catch (Exception e)
                    {
                        String[] errArgs = {hostname, String.valueOf(port)};
                        SQLException se = exceptions.getException(7040, errArgs, "08001");
                        se.setNextException(exceptions.getException(e));
                        throw se;
                    }

                    // Set the socket buffer sizes, and then use the newly created Oracle
                    // connect packet and reattempt a connection.
                    UtilSocketCreator.applySocketBufferSizeOptions (socket, p, 65536, 0);

                    // The new communication object gets the originally requested SDU, not a size
                    // taken from the redirect.
                    comm = new OracleNet8Communication(socket, this, 
                                 maxPacketSize, exceptions, warnings);
                    continue;

                }

                case 4: // refuse
                {
                    OracleNet8NSPTRFPacket rfPacket =
                            new OracleNet8NSPTRFPacket(comm);
                    rfPacket.receiveReply();


                    // The error string contains the reason in the form:
                    // ERR=########

                    int UserReason = rfPacket.userReason;

                    // The listener reason is read from the text after "ERR=" up to ')', so
                    // "(ERR=12514)" gives 12514. When no such span is found, userReason from the
                    // packet is kept.
                    int i = rfPacket.errorString.indexOf("ERR=") + "ERR=".length();
                    int j = rfPacket.errorString.indexOf(')', i);
                    comm.close();


                    if (i > 0 && j > i)
                    {
                        String errNum = rfPacket.errorString.substring(i, j);
                        UserReason = Integer.parseInt(errNum);
                    }

                    // Find the message text for this error.
                    String[] errArgs = {""};

                    // Some refusal codes get specific messages. 12505 names the SID, 12514 names
                    // the service name, 12515 and 12519 report the code, and 12526 quotes the
                    // listener text. All others raise 7027 with the listener text.
                    if (UserReason == 12505)
                    {
                        errArgs[0] = cd.getConnectData().getSID();
                        throw comm.exceptions.getException(7028, errArgs, "08001", UserReason);
                    }
                    else if (UserReason == 12514)
                    {
                        errArgs[0] = cd.getConnectData().getServiceName();
                        throw comm.exceptions.getException(7034, errArgs, "08001", UserReason);
                    }
                    else if (UserReason == 12519 || UserReason == 12515)
                    {
                        errArgs[0] = String.valueOf(UserReason);
                        throw comm.exceptions.getException(7029, errArgs, "08001", UserReason);
                    }
                    else if (UserReason == 12526)
                    {
                        errArgs[0] = rfPacket.errorString;
                        throw comm.exceptions.getException(7058, errArgs, "08001", UserReason);
                    }
                    else
                    {
                        errArgs[0] = rfPacket.errorString;
                        throw comm.exceptions.getException(7027, errArgs, "08001", UserReason);
                    }
                }

                case 11:
                    continue;

                default:
                    throw exceptions.getException(7002, "08001");
            }
        } // while

        // Break out of infinite wait on the socket during query timeout cancel.
        String timeOutProp = connectProps.get("networkTimeout");
        // networkTimeout is given in seconds. It becomes the read timeout of the last socket
        // opened, in milliseconds plus 5, so 30 gives 30005. Values of 0 or less, and non-numbers,
        // leave the socket timeout unchanged.
        if (timeOutProp != null) {
            int timeOut = 0;

            try {
                timeOut = Integer.parseInt(timeOutProp);
            }
            catch (Exception e) {
            }

            if (timeOut > 0) {
                try {
                    // Add a little bit to allow us to cleanly timeout.

                    timeOut = (timeOut * 1000) + 5;
                    socket.setSoTimeout(timeOut);

                    // The same value is stored on the connection for the query timeout handling.
                    connection.m_networkTimeout = timeOut;
                }
                catch (Exception e) {
                }
            }
        }
    }

    public BaseImplDatabaseMetaData createImplDatabaseMetaData ()
            throws SQLException {

        return new OracleImplDatabaseMetaData (this);
    }

    protected BaseImplStatement createImplStatement (int rsType, int rsConcur)
            throws SQLException
    {
        return new OracleImplStatement (comm, this);
    }

    public BaseEscapeTranslator createEscapeTranslator ()
            throws SQLException
    {
        return (new OracleEscapeTranslator (this));
    }

    /**
     * Implementation routine for returning "optional" driver ImplConnection
     * properties (i.e. ones specific to a handled data source that are not
     * part of the standard JDBC connect properties collection).
     *
     * @param  propSet  The driver properties collection from which to add
     *                  implementation-specific properties.
     */

    protected void getImplPropertyInfo (BaseDriverPropertyInfos propSet) {

        // This is the list of allowed values for both enableServerResultCache and
        // stringParamsMustMatchCharColumns.
        String [] descriptorOptions = {"true", "false"};

        propSet.put ("user", "Oracle user", "", null, false);
        propSet.put ("password", "Oracle Password", "", null, false);
        propSet.put ("serverName", "Database Server Host Name", "", null, false);
        propSet.put ("portNumber", "Database Server Port Number", "1521", null, false);
        propSet.put ("SID", "Oracle SID", "", null, false);
        propSet.put ("refCursorSupport", "REFCURSOR variables returned as multiple result sets", "true", null, false);
        propSet.put ("FetchTSWTZasTimestamp", "turn on to fetch TIMESTAMP WITH TIMEZONES values as timestamps", "false", null, false);
        propSet.put ("serviceName", "Oracle service name", "", null, false);
        propSet.put ("TNSNamesFile", "Fully qualified path of the file containing TNS name information. Typically, this file is named TNSNAMES.ORA", "", null, false);
        propSet.put ("TNSServerName", "The name of the entry within the TNSNamesFile to be used for connection information", "", null, false);
        propSet.put ("codePageOverride", "Code page override", "", null, false);
        propSet.put ("enableCancelTimeout", "Enable Cancel Timeout", "false", null, false);
        propSet.put ("enableServerResultCache", "Determines whether the driver will add a hint to the SQL statement to enable a server side resultSet cache.", "false", descriptorOptions, false);
        propSet.put ("sendFloatParametersAsString", "Indicates whether float/real/double parameters are to be sent to the server in string format", "false", null, false);
        propSet.put ("supportLinks", "Indicates whether the application intends to use Oracle database links", "false", null, false);
        propSet.put ("wireProtocolMode", "Indicates whether the driver should optimize for repeating result set data (2) or non-repeating result set data (1)", "1", new String[]{"1", "2"}, false);
        propSet.put ("serverType", "Determines whether a connection is established to a dedicated or shared server process", "", new String[]{"", "dedicated", "shared"}, false);
        propSet.put ("authenticationMethod", "Authentication method used to connect", "auto", new String[]{"auto", "kerberos", "kerberosUIDPassword", "type2", "ntlm", "client", "UserIdPassword", "none"}, false);
        propSet.put ("sysLoginRole", "System login role for specified user", "", new String[]{"", "SYSDBA", "SYSOPER"}, false);
        propSet.put ("commitBehavior", "Controls the way redo information is written to the redo logs during the commit operation.", "serverDefault", new String[]{"serverDefault", "waitImmediate", "waitBatch", "noWaitImmediate", "noWaitBatch"}, false);
        propSet.put ("encryptionMethod", "Specifies the driver encryption method. The encryption method determines whether the driver encrypts and decrypts the data sent between the driver and the database server.", "NoEncryption", new String[]{"NoEncryption", "SSL"}, false);
        propSet.put ("keyStore", "The location of the key store used for SSL client authentication", "", null, false);
        propSet.put ("keyStorePassword", "The password needed to access the contents of the key store", "", null, false);
        propSet.put ("keyPassword", "The password of the key in the key store used for SSL client authentication", "", null, false);
        propSet.put ("trustStore", "The location of the trust store used for SSL server authentication", "", null, false);
        propSet.put ("trustStorePassword", "The password needed to access the contents of the trust store", "", null, false);
        propSet.put ("validateServerCertificate", "Specifies whether the driver will validate the server certificate returned by the database server.", "true", null, false);
        propSet.put ("hostNameInCertificate", "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.", "", null, false);
        propSet.put ("initialColumnBufferSize", "Specifies the initial size, in bytes, of the buffer into which each column value is placed.", "-1", null, false);
        propSet.put ("stringParamsMustMatchCharColumns", "Indicates to the driver that it should bind string params in such a way that matching against CHAR columns works properly.", "true", descriptorOptions, false);
        propSet.put ("SDUSize", "The desired Session Data Unit size, in bytes, with which to interact with the Oracle server. Default is 8192", "", null, false);

        // The password to be set on a successful connect attempt.
        propSet.put("newPassword", "The value to which the password should be changed on a successful connect attempt.", "", null, false);

    }


    public short getCursorID () throws SQLException {
        return m_cursorID;
    }


    /**
     * The savepoint name is placed in the SQL text unchanged, so it must already be a valid Oracle
     * identifier.
     */
    protected void setSavepoint (String savepointName) throws SQLException {

        TTIFUN_OALL8 ttifunOall8 = new TTIFUN_OALL8(this);

        // set options including the sql Statement itself
        // set up an oall packet
        ttifunOall8.setOptions(TTIFUN_OALL8.OPT_PARSE_EXECUTE_NOPLSQL);

        String sql = "SAVEPOINT " + savepointName;
        ttifunOall8.setCommandText(sql);

        ttifunOall8.setCursorID (m_cursorID);

        NSPTDAPacket.appendTTISubPacket(ttifunOall8);

        // send the packet
        NSPTDAPacket.sendRequest();

        // get the reply from the server
        NSPTDAPacket.receiveReply();

        processReply (ttifunOall8);

        if (gTTIoer.retCode != 0) {
            String [] substitutions = {gTTIoer.errMsg};
            throw comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState(), gTTIoer.retCode);
        }
    }


    /**
     * Does nothing; no statement is sent.
     */
    protected void releaseSavepoint (String savepointName) throws SQLException
    {
    }

    protected void rollbackTransaction (String savepointName) throws SQLException {

        TTIFUN_OALL8 ttifunOall8 = new TTIFUN_OALL8(this);

        // set options including the sql Statement itself
        // set up an oall packet
        ttifunOall8.setOptions(TTIFUN_OALL8.OPT_PARSE_EXECUTE_NOPLSQL);

        String sql = "ROLLBACK TO SAVEPOINT " + savepointName;
        ttifunOall8.setCommandText(sql);

        ttifunOall8.setCursorID (m_cursorID);

        NSPTDAPacket.appendTTISubPacket(ttifunOall8);

        // send the packet
        NSPTDAPacket.sendRequest();

        // get the reply from the server
        NSPTDAPacket.receiveReply();

        processReply (ttifunOall8);

        if (gTTIoer.retCode != 0) {
            String [] substitutions = {gTTIoer.errMsg};
            throw comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState(), gTTIoer.retCode);
        }
    }


    /**
     * While bulk load objects are registered, a commit finishes each of them with mode 2 instead
     * of sending OCOMMIT; rollback uses mode 1. Failures of individual objects are ignored, and
     * the registry is emptied either way.
     */
    protected void commitTransaction () throws SQLException
    {
        // if currently in dp1 mode, then we're not doing a regular commit...
        if (m_numSavedBulkLoadObjects != 0)
        {
            // this assumes that m_savedBulkLoadObjects is a valid array.
            for (int i = 0; i < m_numSavedBulkLoadObjects; i++)
            {
                try
                {
                    m_savedBulkLoadObjects[i].directPathFinish((byte) 2);
                    m_savedBulkLoadObjects[i].m_prepared = false;	//no longer in scope.
                }
                catch (SQLException e) {/*ingore*/}
            }

            // done - no more saved objects
            m_numSavedBulkLoadObjects = 0;

            return;
        }

        TTIFUN_OCOMMIT ttifunOcommit = new TTIFUN_OCOMMIT ();
        NSPTDAPacket.appendTTISubPacket(ttifunOcommit);
        NSPTDAPacket.sendRequest ();

        NSPTDAPacket.receiveReply();
        processReply (ttifunOcommit);

        if (gTTIoer.retCode != 0) {
            String [] substitutions = {gTTIoer.errMsg};
            myException = comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState (), gTTIoer.retCode);
            throw myException;
        }
    }


    /**
     * Same as commitTransaction, except that bulk loads are finished with mode 1 and otherwise
     * OROLLBACK is sent.
     */
    protected void rollbackTransaction () throws SQLException
    {
        // if currently in dp1 mode, then we're not doing a regular rollback
        if (m_numSavedBulkLoadObjects != 0) {
            // this assumes that m_savedBulkLoadObjects is a valid array.
            for (int i = 0; i < m_numSavedBulkLoadObjects; i++) {
                try {
                    m_savedBulkLoadObjects[i].directPathFinish((byte) 1); 
                    m_savedBulkLoadObjects[i].m_prepared = false;
                } catch (SQLException e) {/*ingore*/}
            }

            // done - no more saved objects
            m_numSavedBulkLoadObjects = 0;

            return;
        }

        TTIFUN_OROLLBACK ttifunOrollback = new TTIFUN_OROLLBACK ();
        NSPTDAPacket.appendTTISubPacket(ttifunOrollback);
        NSPTDAPacket.sendRequest ();

        NSPTDAPacket.receiveReply();
        processReply (ttifunOrollback);

        if (gTTIoer.retCode != 0)
        {
            String [] substitutions = {gTTIoer.errMsg};
            myException = comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState (), gTTIoer.retCode);
            throw myException;
        }
    }

    public boolean requiresColDescriptionsForGeneratedKeys ()
    {
        // For now hard-coded to true
        return true;
    }

    public boolean requiresUserId () {

        return false;
    }


    // This function frees all the cached cursors in the jdbc cursor cache
    // on the client and the cursors in the oracle cursor cache on the server
    private void freeAllCursors () throws SQLException
    {
        // Closes every cached cursor on the server and increments the generation number.
        // closeCursor then drops cursors handed out before this call instead of caching them.
        for (int i = 0; i < m_cachedCursorLimit; i++)
        {
            if (m_oracleCursorCache[i] != 0)
            {
                freeCursor (m_oracleCursorCache[i]);
                m_oracleCursorCache[i] = 0;
            }
        }

        ++m_cursorCacheGenerationNumber;
    }

    private void sendLogoff () throws SQLException {

        TTIFUN_OLOGOFF ttifunOlogoff = new TTIFUN_OLOGOFF ();
        NSPTDAPacket.appendTTISubPacket(ttifunOlogoff);
        NSPTDAPacket.sendRequest ();

        NSPTDAPacket.receiveReply();
        processReply (ttifunOlogoff);

        if (gTTIoer.retCode != 0) {
            String [] substitutions = {gTTIoer.errMsg};
            myException = comm.exceptions.getException(6001, substitutions, gTTIoer.getSQLState (), gTTIoer.retCode);
            throw myException;
        }

    }


    /**
     * Frees the cursors, logs off and releases the security context before closing the socket,
     * because those steps need the open connection. Any failure is swallowed and skips the steps
     * after it, but the socket is closed in any case.
     */
    public void close () throws SQLException
    {
        try {
            freeAllCursors ();

            sendLogoff ();
            if (securityContext != null) {
                try {
                    securityContext.cleanup();
                } catch(UtilException e) {
                    throw exceptions.getException (e);
                }
            }
        }
        catch (Exception ex) {
            // if an exception occurs during close, just do nothing
        }
        finally {
            comm.close();
        }
    }

    /**
     * Only the transliterator's cache size is reset; session state is left as it is.
     */
    public void reset () throws SQLException
    {
        // Reset the cache size to the initial cache size
        transliterator.setDefaultCacheSize();
    }

    /**
     * Leaving manual mode commits, which also finishes any registered bulk loads.
     */
    protected void stopManualTransactionMode () throws SQLException
    {
        commitTransaction ();
    }

    public int processReply (TTIFUNDataPacket ttifunData) throws SQLException
    {
        return processReply (ttifunData, gTTIoer);
    }

    // Reads reply sub packets until an error/status packet or the end of the reply;
    // data-bearing packet codes are returned to the caller unread.
    public int processReply (TTIFUNDataPacket ttifunData,
                             TTIOERDataPacket gTTIoer)
            throws SQLException
    {
        int next;
        boolean done = false;

        // Start the error code off at 0
        gTTIoer.retCode = 0;

        while (!done)
        {
            // The data-bearing codes 6, 7, 14, 16 and 21 return immediately with the sub packet
            // unread. The caller reads that packet and then calls processReply again, as
            // getColumnValueFromDatabase does. The loop returns 0 at the end of the reply (-1),
            // after an error packet (4) or after code 9.
            next = NSPTDAPacket.getNextTTCCode();
            switch (next)
            {
                case -1:
                    done = true;
                    break;

                case 4:
                {
                    // The error packet fills retCode and errMsg in gTTIoer. processReply itself
                    // does not throw for a server error, so every caller checks retCode
                    // afterwards.
                    NSPTDAPacket.getNextNextTTISubpacket(gTTIoer);
                    done = true;
                    break;
                }

                case 6:
                case 7:
                case 14:
                case 16:
                case 21:
                    return next;

                case 8:
                    NSPTDAPacket.getNextNextTTISubpacket(ttifunData);
                    break;

                // On 10.0 and later servers, four more bytes follow this code; they are read and
                // discarded.
                case 9:
                    if (oracleServerVersion >= 1000000000) {
                        try {
                            NSPTDAPacket.reader.readB4();
                        } catch (UtilException e) {
                            throw exceptions.getException (7002, "08001");
                        }
                    }
                    done = true;
                    break;

                case 11:
                {
                    TTIIOVDataPacket ttiIov = new TTIIOVDataPacket (null);
                    NSPTDAPacket.getNextNextTTISubpacket(ttiIov);
                }
                break;


                case 15:
                {
                    try {
                        // Warning messages received in an oall call. i.e after a
                        // compilation with errors.
                        short errorCode = NSPTDAPacket.reader.readB2();
                        short length = NSPTDAPacket.reader.readB2();
                        short msgCharsetId = NSPTDAPacket.reader.readB2();
                        // A warning packet holds errorCode, length and a character set id, two
                        // bytes each, followed by the text. The text becomes a 6001 warning with
                        // SQL state 01000. The character set id is read, but the text is decoded
                        // with the wire transliterator.
                        if (length > 0) {
                            byte[] b = new byte[length];
                            NSPTDAPacket.reader.readBytes(b, 0, length);
                            String[] substitutions = { comm.transliterator.decode(b, 0, length) };
                            warnings.add (6001, substitutions, "01000", errorCode);
                        }
                    } catch(Exception e) {
                        throw exceptions.getException (e, "08001");
                    }
                    break;
                }


                case 23:
                {
                    TTISPFDataPacket ttiSpfPacket = new TTISPFDataPacket (this);
                    NSPTDAPacket.getNextNextTTISubpacket(ttiSpfPacket);
                    break;
                }

                // Any code not handled here means the reply cannot be followed any further, and it
                // is reported as 7002.
                default:
                    throw exceptions.getException (7002, "08001");
            }
        }

        return 0;
    }

    protected boolean supportsRowId() {
        return true;
    }

    protected String[] getAggregateFunctions()
    {
        return new String[] {"AVG", "COUNT", "FIRST", "LAST", "MAX", "MIN", "SUM"};
    }

    /**
     * Ids below 800 count as one byte per character. Listed ids take 3 or 4 bytes, so 871 gives 3
     * and 873 gives 4. Any other id of 800 or more counts as 2.
     */
    public int maxBytesPerChar(int oraCharset)
    {
        // If less than 800, then we are single byte encoding.
        if (oraCharset < 800)
            return 1;

        switch (oraCharset)
        {
            case  830:
            case  835:
            case  837:
            case  842:
            case  853:
            case  864:
            case  870:
            case  871:
            case  996:
            case  998:
            case 9996:
            case 9997:
            case 9998:
            case 9999:
                return 3;
            case 854:
            case 860:
            case 861:
            case 863:
            case 872:
            case 873:
            case 1863:
                return 4;
            default:
                // This translates into a max of two (2) bytes per character.
                return 2;
        }
    }

    /**
     * The name is cut to 64 characters, and single quotes are doubled so it stays one string
     * literal in the PL/SQL block, so O'Brien becomes O''Brien. Servers before 9.0 receive
     * nothing, but the cut name is still returned.
     */
    protected String setClientApplicationName (String clientAppName) throws SQLException {

        // Limit application name to 64 characters.
        if (clientAppName.length() > 64)
            clientAppName = clientAppName.substring(0, 64);

        if (oracleServerVersion >= 900000000)
        {
            String sql = "begin dbms_session.set_identifier('"+clientAppName.replace("'", "''")+"'); end;";
            OracleImplStatement implStmt = (OracleImplStatement)createImplStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            BaseSQL jdbcSql = new BaseSQL(sql, 0, intoIsOptional, null, exceptions);
            implStmt.setup(this, warnings);
            implStmt.setSQL(jdbcSql);
            implStmt.execute();
            implStmt.close();
        }
        return clientAppName;
    }

    /**
     * Same rules as setClientApplicationName: 64 characters, quotes doubled, nothing sent before
     * 9.0, and the cut value returned.
     */
    protected String setClientAccountingInfo (String clientAccountingInfo) throws SQLException
    {
        // Limit client info to 64 characters.
        if (clientAccountingInfo.length() > 64)
            clientAccountingInfo = clientAccountingInfo.substring(0, 64);

        if (oracleServerVersion >= 900000000) {
            String sql = "begin dbms_application_info.set_client_info('"+ clientAccountingInfo.replace("'", "''")+ "'); end;";
            OracleImplStatement implStmt = (OracleImplStatement)createImplStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            BaseSQL jdbcSql = new BaseSQL(sql, 0, intoIsOptional, null, exceptions);
            implStmt.setup(this, warnings);
            implStmt.setSQL(jdbcSql);
            implStmt.execute();
            implStmt.close();
        }
        return clientAccountingInfo;
    }

    /**
     * Validates the user's connection properties before connecting. SID, serviceName,
     * TNSServerName with TNSNamesFile, and databaseName are exclusive ways of naming the database.
     * The TNS style also excludes the host, server type, SDU and UR, and TNSNamesFile also
     * excludes alternateServers. Empty strings count as absent. For a TNS entry, the method then
     * builds the descriptor list and copies its FAILOVER_MODE settings into the properties.
     */
    public void modifyUserSpecifiedConnectProperties(BaseConnectionProperties properties, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        String serverName = properties.get("serverName");
        String portNumber = properties.get("portNumber");
        String sid = properties.get("SID");
        String serviceName = properties.get("serviceName");
        String databaseName = properties.get("databaseName");
        String serverType = properties.get("serverType");
        String tnsnamesfile = properties.get("TNSNamesFile");
        String tnsServerName = properties.get("TNSServerName");
        String alternateServers = properties.get("alternateServers");
        String sdu = properties.get("SDUSize");
        String ur = properties.get("UR");

        if (serverName != null && serverName.length() == 0) {
            serverName = null;
        }

        if (portNumber != null && portNumber.length() == 0) {
            portNumber = null;
        }

        if (sid != null && sid.length() == 0) {
            sid = null;
        }

        if (serviceName != null && serviceName.length() == 0) {
            serviceName = null;
        }

        if (databaseName != null && databaseName.length() == 0) {
            databaseName = null;
        }

        if (serverType != null && serverType.length() == 0) {
            serverType = null;
        }

        if (tnsnamesfile != null && tnsnamesfile.length() == 0) {
            tnsnamesfile = null;
        }

        if (tnsServerName != null && tnsServerName.length() == 0) {
            tnsServerName = null;
        }

        if (alternateServers != null && alternateServers.length() == 0) {
            alternateServers = null;
        }

        if (sdu != null && sdu.length() == 0) {
            sdu = null;
        }

        if (ur != null && ur.length() == 0) {
            ur = null;
        }

        // reject conflicting connection properties
        if (sid != null) {
            if (serviceName != null) {
                String[] substitutions = {"SID", "serviceName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (databaseName != null) {
                String[] substitutions = {"SID", "databaseName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (tnsServerName != null) {
                String[] substitutions = {"SID", "TNSServerName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (tnsnamesfile != null) {
                String[] substitutions = {"SID", "TNSNamesFile"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (serverName == null) {
                String[] substitutions = {"SID", "serverName"};
                throw exceptions.getException (7025, substitutions, "08001");
            }
        }
        if (serviceName != null) {
            if (tnsServerName != null) {
                String[] substitutions = {"serviceName", "TNSServerName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (databaseName != null) {
                String[] substitutions = {"serviceName", "databaseName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (tnsnamesfile != null) {
                String[] substitutions = {"serviceName", "TNSNamesFile"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (serverName == null) {
                String[] substitutions = {"serviceName", "serverName"};
                throw exceptions.getException (7025, substitutions, "08001");
            }
        }
        if (tnsServerName != null) {
            if (databaseName != null) {
                String[] substitutions = {"TNSServerName", "databaseName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (serverName != null) {
                String[] substitutions = {"TNSServerName", "serverName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (serverType != null) {
                String[] substitutions = {"TNSServerName", "serverType"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (sdu != null) {
                String[] substitutions = {"TNSServerName", "SDUSize"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (ur != null) {
                String[] substitutions = {"TNSServerName", "UR"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (tnsnamesfile == null) {
                String[] substitutions = {"TNSServerName", "TNSNamesFile"};
                throw exceptions.getException (7025, substitutions, "08001");
            }
        }
        if (tnsnamesfile != null) {
            if (databaseName != null) {
                String[] substitutions = {"TNSNamesFile", "databaseName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (serverName != null) {
                String[] substitutions = {"TNSNamesFile", "serverName"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (serverType != null) {
                String[] substitutions = {"TNSNamesFile", "serverType"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (sdu != null) {
                String[] substitutions = {"TNSNamesFile", "SDUSize"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (alternateServers != null) {
                String[] substitutions = {"TNSNamesFile", "alternateServers"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (ur != null) {
                String[] substitutions = {"TNSNamesFile", "UR"};
                throw exceptions.getException (7026, substitutions, "08001");
            }
            if (tnsServerName == null) {
                String[] substitutions = {"TNSNamesFile", "TNSServerName"};
                throw exceptions.getException (7025, substitutions, "08001");
            }
        }

        if (tnsServerName != null) {
            TnsDescriptionList connectDescriptors = TnsFile.CreateDescriptorList(tnsServerName, tnsnamesfile, exceptions);

            ArrayList alternateDescriptors = new ArrayList();
            // A random value from 0 to 99 is passed to the descriptor collection as its sampling
            // value.
            int sampling = (int) (Math.random() * 100);
            connectDescriptors.CollectConnectDescriptors(sampling, alternateDescriptors,tnsServerName, exceptions);

            connection.setOracleConnectDescriptorList(alternateDescriptors);

            // The first collected descriptor decides the failover settings, so the list must not
            // be empty.
            TnsConnectDescriptor connectDesc =
                    (TnsConnectDescriptor)alternateDescriptors.get(0);
            TnsFailoverMode failoverMode =
                    connectDesc.getConnectData().getFailoverMode();

            if (failoverMode != null)
            {
                // fail fast, failover_mode config should only specified in connect string

                if (properties.get("failoverMode") != null)
                {
                    String[] substitutions = {"FailoverMode", "FAILOVER_MODE"};
                    throw exceptions.getException (7026, substitutions, "08001");
                }

                int type = failoverMode.getFailoverType();
                String typeArg = "connect";

                // Failover type 2 maps to extended, 3 to select and anything else to connect.
                // Method 1 sets failoverPreconnect to true.
                if (type == TnsFailoverMode.TYPE_EXTENDED)
                    typeArg = "extended";

                else if  (type == TnsFailoverMode.TYPE_SELECT)
                    typeArg = "select";

                // set the failover mode from the connect string
                properties.put ("failoverMode", typeArg);

                // check the backup property
                String backupStr = failoverMode.getBackup();
                int method  = failoverMode.getMethod();

                String preconnectArg = "false";
                if (method == TnsFailoverMode.METHOD_PRECONNECT)
                    preconnectArg = "true";

                // set the precconect from the connect string
                properties.put ("failoverPreconnect", preconnectArg);

                // check to see if there are backup addresses
                if (backupStr != null && backupStr.length() > 0)
                {
                    try
                    {
                        // get a list of backup descriptions
                        connectDescriptors = TnsFile.CreateDescriptorList(backupStr, tnsnamesfile, exceptions);

                        // still need to sample and create a valid descriptor list
                        ArrayList backupDescriptors = new ArrayList();

                        sampling = (int) (Math.random() * 100);
                        connectDescriptors.CollectConnectDescriptors(sampling, backupDescriptors, tnsServerName, exceptions);

                        // now add the backup addresses in the connectDescriptor list
                        for (int i = 0; i < backupDescriptors.size(); i++) {
                            alternateDescriptors.add(backupDescriptors.get(i));
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * SID is preferred, then serviceName, then databaseName; a property that was not given is null
     * and moves on to the next one.
     */
    public String getDatabaseName () {
        String databaseName = connectProps.get ("SID");

        if (databaseName == null)
            databaseName = connectProps.get("serviceName");

        if (databaseName == null)
            databaseName = connectProps.get("databaseName");

        return databaseName;
    }

    /**
     * Based on the wire character set (currentOraCharset), not the set first reported by the
     * server. Ids not listed give UTF-8.
     */
    public String getServerCharsetAsCsvEncoding()
    {
        switch (currentOraCharset)
        {
            case 1     : return "us-ascii";
            case 2     :
            case 31    : return "iso-8859-1";    //  Latin1
            case 4     : return "IBM437";        //            US/European DOS
            case 5     : return "IBM037";        //            EBCDIC - US/Canada
            case 6     : return "IBM500";        //            EBCDIC - Intl
            case 7     : return "IBM01140";
            case 8     : return "IBM285";        //            EBCDIC - UK
            case 9     : return "IBM01146";
            case 10    : return "IBM850";        //            US/European Multilingual PC
            case 27    : return "IBM01148";
            case 32    : return "iso-8859-2";    //  Latin2
            case 33    : return "iso-8859-3";    //  Latin3
            case 34    : return "iso-8859-4";    //  Latin4
            case 35    : return "iso-8859-5";    //  Cyrillic
            case 37    : return "iso-8859-7";    //  Greek
            case 38    : return "iso-8859-8";    //  Hebrew
            case 39    : return "iso-8859-9";    //  Latin5
            case 45    : return "windows-1258";
            case 46    : return "iso-8859-15";
            case 47    : return "iso-8859-13";
            case 70    : return "IBM420";
            case 90    : return "IBM037";
            case 91    : return "IBM500";
            case 92    : return "IBM424";
            case 93    : return "IBM1026";
            case 94    : return "IBM871";
            case 95    : return "IBM284";
            case 97    : return "IBM01140";
            case 98    : return "IBM01145";
            case 99    : return "IBM01148";
            case 150   : return "IBM852";
            case 152   : return "IBM866";
            case 154   : return "IBM862";
            case 155   : return "IBM855";
            case 156   : return "IBM857";
            case 160   : return "IBM860";
            case 161   : return "IBM861";
            case 170   : return "windows-1250";
            case 171   : return "windows-1251";
            case 174   : return "windows-1253";
            case 175   : return "windows-1255";
            case 177   : return "windows-1254";
            case 178   : return "windows-1252";
            case 179   : return "windows-1257";
            case 180   : return "IBM273";
            case 181   : return "IBM280";
            case 182   : return "IBM277";
            case 183   : return "IBM278";
            case 184   : return "IBM870";
            case 186   : return "IBM297";
            case 189   : return "IBM01141";
            case 190   : return "IBM865";
            case 197   : return "IBM775";
            case 198   : return "IBM01142";
            case 199   : return "IBM01143";
            case 200   : return "IBM01144";
            case 208   : return "IBM01147";
            case 301   : return "IBM870";
            case 312   : return "IBM1026";
            case 315   : return "IBM424";
            case 316   : return "IBM870";
            case 320   : return "IBM420";
            case 351   :
            case 352   : return "MACINTOSH";
            case 385   : return "IBM869";
            case 390   : return "IBM863";
            case 560   : return "windows-1256";
            case 829   :
            case 830   :
            case 831   :
            case 837   : return "euc-jp";
            case 832   :
            case 834   :
            case 838   : return "ibm-943_P14A-2000";
            case 840   : return "euc-kr";
            case 850   :
            case 852   : return "GBK";
            case 865   : return "Big5";
            case 9996  : return "hz-gb-2312";
            case 9997  : return "iso-2022-kr";
            case 9999  : return "iso-2022-jp";
            default:    return "UTF-8";
        }
    }

}
