/*
 * Implements java.sql.Connection on top of a BaseImplConnection. open merges the URL properties,
 * info and the implementation's defaults, then attaches the properties, the shared exceptions and
 * warnings and this connection to the implementation. It then tries the connect descriptors and
 * the alternate servers until one implementation connection opens, and that one becomes impl.
 * Transaction, savepoint, client-info and reauthentication calls check the closed flag and
 * delegate to impl, while auto-commit, isolation and client info are cached here. The getters in
 * the section for the implementation expose the descriptor list, the failover mode and the current
 * try index.
 */
package com.alnoro.jdbc.oraclebase;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverPropertyInfo;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection of the driver. It holds the implementation connection, the connection
 * properties and the warnings, and maps the JDBC calls onto the implementation. Statements, meta
 * data and the other factories are not offered (SQLFeatureNotSupportedException).
 */
public class BaseConnection implements Connection
{
    /**
     * Client-info names, compared case-insensitively; setClientInfo ignores any other name and
     * getClientInfo reads it as null.
     */
    private static final String APPLICATION_NAME = "ApplicationName";
    private static final String CLIENT_ACCOUNTING_INFO = "ClientAccountingInfo";

    /**
     * Starts as the constructor's implementation and is replaced by whichever implementation
     * connection opens; its class is the template that newImplConnection instantiates.
     */
    private BaseImplConnection impl;
    /**
     * Null until open, so getLoadLibraryPath and getFailoverMode give null and 0 before then;
     * while an alternate server is tried, it is that alternate's merged properties.
     */
    private BaseConnectionProperties props;
    private final BaseLocalMessages messages;
    private final BaseExceptions exceptions;
    private final BaseWarnings warnings;

    /**
     * Set by close even when impl.close throws; checkOpen then rejects further calls.
     */
    private boolean closed;
    /**
     * Cached so that setAutoCommit calls the implementation only on a real change.
     */
    private boolean autoCommit = true;
    private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
    /**
     * Numbers the unnamed savepoints SP_1, SP_2, ...; named savepoints leave it unchanged.
     */
    private int savepointCounter;
    private String applicationName;
    private String clientAccountingInfo;

    /**
     * Set through setOracleConnectDescriptorList; when the failover mode is not 0,
     * openWithFailover makes one attempt per element.
     */
    private ArrayList<?> oracleConnectDescriptorList;
    /**
     * 1-based. After a successful openWithFailover it is the index of the descriptor that opened;
     * after a failed loop it is the list size.
     */
    private int tryIndexForTAF = 1;

    /** Socket read timeout in milliseconds set by the implementation from networkTimeout; 0 if none. */
    public int m_networkTimeout;

    /**
     * Only stores the implementation; nothing connects until open. The exceptions and warnings
     * objects are both built from the messages and are handed to every implementation connection
     * that attach touches.
     */
    public BaseConnection(BaseImplConnection impl, BaseLocalMessages messages)
    {
        this.impl = impl;
        this.messages = messages;
        this.exceptions = new BaseExceptions(messages);
        this.warnings = new BaseWarnings(messages);
    }

    // ------------------------------------------------------------------ open

    /**
     * Opens the connection. The properties are the URL's values, then those of info (which win),
     * then the default of every property the implementation lists for names still unset. An empty
     * default is not filled in, so a missing property stays null. Then
     * modifyUserSpecifiedConnectProperties and open() run; with
     * a failover mode other than connect each connect descriptor is tried by index, and when the
     * primary server fails each entry of alternateServers is tried in turn on a new implementation
     * connection. When all fail, the primary's exception is thrown with the others chained to it.
     */
    public void open(Properties urlProps, Properties info) throws SQLException
    {
        props = new BaseConnectionProperties();
        putAll(props, urlProps);
        putAll(props, info);

        BaseDriverPropertyInfos defaults = new BaseDriverPropertyInfos();
        // The implementation lists its properties with defaults; a name already set from the URL
        // or from info keeps that value.
        impl.getImplPropertyInfo(defaults);
        for (DriverPropertyInfo d : defaults.getPropertyInfos()) {
            if (props.get(d.name) != null || d.value == null || d.value.length() == 0)
                continue;
            props.put(d.name, d.value);
        }

        // The implementation gets the merged properties and the shared helpers before it adjusts
        // them and opens.
        attach(impl, props);
        // A failure here is thrown directly, without trying the alternate servers.
        impl.modifyUserSpecifiedConnectProperties(props, this, exceptions);

        try {
            openWithFailover(impl, props);
        } catch (SQLException primaryException) {
            // Read after the implementation has adjusted the properties, so its changes count.
            String alternateServers = props.get("alternateServers");
            if (alternateServers == null || alternateServers.trim().length() == 0)
                throw primaryException;
            // Restored after each failed alternate, so the next one starts from the primary's
            // values.
            BaseConnectionProperties primaryProps = props;
            for (BaseConnectionProperties alternate : parseAlternateServers(alternateServers)) {
                BaseConnectionProperties copy = new BaseConnectionProperties(primaryProps);
                // while an alternate is tried, the connection's properties are its merged copy
                props = copy;
                try {
                    // Each alternate uses a fresh implementation connection of impl's class, since
                    // the primary one already failed.
                    BaseImplConnection next = newImplConnection();
                    attach(next, copy);
                    next.mergeAlternateConnectProps(copy, alternate);
                    openWithFailover(next, copy);
                    // On success, props stays the alternate's properties and openWithFailover has
                    // made next the impl.
                    return;
                } catch (SQLException e) {
                    props = primaryProps;
                    // The primary exception accumulates every alternate's failure in its
                    // next-exception chain.
                    chain(primaryException, e);
                }
            }
            // Also reached when the value yields no entries, e.g. "()".
            throw primaryException;
        }
    }

    private static void putAll(BaseConnectionProperties target, Properties source)
    {
        // stringPropertyNames includes the names from the Properties' defaults, so inherited
        // values are put too; a null source adds nothing.
        if (source == null)
            return;
        for (String name : source.stringPropertyNames())
            target.put(name, source.getProperty(name));
    }

    private void attach(BaseImplConnection c, BaseConnectionProperties p)
    {
        // Every implementation connection opened for this connection shares the same exceptions,
        // warnings and back-reference.
        c.connectProps = p;
        c.exceptions = exceptions;
        c.warnings = warnings;
        c.connection = this;
    }

    private static void chain(SQLException first, SQLException next)
    {
        // Skips linking an exception to itself, which would make its next-exception chain loop.
        if (next != first)
            first.setNextException(next);
    }

    private BaseImplConnection newImplConnection() throws SQLException
    {
        try {
            // Needs a no-argument constructor on the implementation class; reflection failures
            // become SQLState 08001.
            return impl.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw exceptions.getException(e, "08001");
        }
    }

    /**
     * Opens c; on success it becomes this connection's implementation. With a failover mode other
     * than connect and a descriptor list, descriptors 1, 2, ... are tried (each on a new
     * implementation connection after the first) until one connects.
     */
    private void openWithFailover(BaseImplConnection c, BaseConnectionProperties p) throws SQLException
    {
        ArrayList<?> list = oracleConnectDescriptorList;
        // With failover mode 0 or no descriptors there is one attempt on c, and the try index is
        // reset to 1.
        if (getFailoverMode() == 0 || list == null || list.isEmpty()) {
            tryIndexForTAF = 1;
            c.open();
            impl = c;
            return;
        }
        SQLException first = null;
        // Example: with three descriptors where the first two fail, attempts run with index 1, 2
        // and 3; the third opens and becomes impl, and the two failures are dropped.
        for (int i = 1; i <= list.size(); i++) {
            tryIndexForTAF = i;
            BaseImplConnection attempt = c;
            try {
                // The first attempt reuses c, which is already attached; later attempts need a
                // fresh implementation with the same properties.
                if (i > 1) {
                    attempt = newImplConnection();
                    attach(attempt, p);
                }
                attempt.open();
                impl = attempt;
                return;
            } catch (SQLException e) {
                if (first == null)
                    first = e;
                else
                    chain(first, e);
            }
        }
        // first is non-null here because the list is non-empty and every attempt failed; its chain
        // holds the later failures.
        throw first;
    }

    /**
     * Parses "(host:port;name=value,host2:port2)": entries separated by commas, each a host with an
     * optional port, then name=value pairs separated by semicolons.
     */
    private List<BaseConnectionProperties> parseAlternateServers(String value) throws SQLException
    {
        String s = value.trim();
        // Only one leading '(' and one trailing ')' are dropped.
        if (s.startsWith("("))
            s = s.substring(1);
        if (s.endsWith(")"))
            s = s.substring(0, s.length() - 1);

        List<BaseConnectionProperties> result = new ArrayList<>();
        // Example: "(h1:1521;databaseName=X,h2)" gives {serverName=h1, portNumber=1521,
        // databaseName=X} and {serverName=h2}.
        for (String entry : s.split(",")) {
            entry = entry.trim();
            // Empty entries, as from a trailing comma, are skipped.
            if (entry.length() == 0)
                continue;
            BaseConnectionProperties alternate = new BaseConnectionProperties();
            String[] parts = entry.split(";");
            String hostPort = parts[0].trim();
            // An entry starting with ';' sets no serverName.
            if (hostPort.length() > 0) {
                String host = hostPort;
                String port = null;
                int colon = hostPort.indexOf(':');
                // Because the test is colon > 0, ":1521" becomes the whole host; with "h1:" the
                // empty port is not stored.
                if (colon > 0) {
                    host = hostPort.substring(0, colon);
                    port = hostPort.substring(colon + 1);
                }
                alternate.put("serverName", host);
                if (port != null && port.length() > 0)
                    alternate.put("portNumber", port);
            }
            for (int i = 1; i < parts.length; i++) {
                String pair = parts[i].trim();
                if (pair.length() == 0)
                    continue;
                int eq = pair.indexOf('=');
                // A pair without '=', or with nothing before it, fails the whole value with
                // message 6005.
                if (eq <= 0)
                    throw exceptions.getException(6005, new String[] {value}, "08001");
                alternate.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            result.add(alternate);
        }
        return result;
    }

    // ------------------------------------------------------- members the implementation calls

    /** The loadLibraryPath property, or null. */
    public String getLoadLibraryPath()
    {
        return props == null ? null : props.get("loadLibraryPath");
    }

    public ArrayList<?> getOracleConnectDescriptorList()
    {
        return oracleConnectDescriptorList;
    }

    public void setOracleConnectDescriptorList(ArrayList<?> list)
    {
        oracleConnectDescriptorList = list;
    }

    /**
     * The failoverMode property: 0 for connect (and when unset or unknown), 1 for extended, 2 for
     * select.
     */
    public int getFailoverMode()
    {
        // Matched after trimming and case-insensitively; "connect" and any other text give 0.
        String mode = props == null ? null : props.get("failoverMode");
        if (mode == null)
            return 0;
        if (mode.trim().equalsIgnoreCase("extended"))
            return 1;
        if (mode.trim().equalsIgnoreCase("select"))
            return 2;
        return 0;
    }

    /** The 1-based index of the connect descriptor being tried in the failover loop. */
    public int getNextTryIndexOfConnectPropListForTAF()
    {
        return tryIndexForTAF;
    }

    // ------------------------------------------------------------------ helpers

    private void checkOpen() throws SQLException
    {
        // Message 6000 with SQLState 08003, connection does not exist.
        if (closed)
            throw exceptions.getException(6000, "08003");
    }

    private SQLFeatureNotSupportedException notSupported(String method)
    {
        // Message 6003 names the method; SQLState 0A000 is feature not supported, and the vendor
        // code is 6003.
        return new SQLFeatureNotSupportedException(messages.getMessage(6003, new String[] {method}), "0A000", 6003);
    }

    // ------------------------------------------------------------------ transactions

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        checkOpen();
        // Switching on ends manual transaction mode in the implementation and switching off starts
        // it; the cache changes only after that call returns.
        if (autoCommit == this.autoCommit)
            return;
        if (autoCommit)
            impl.stopManualTransactionMode();
        else
            impl.startManualTransactionMode();
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit() throws SQLException
    {
        checkOpen();
        return autoCommit;
    }

    public void commit() throws SQLException
    {
        checkOpen();
        // Delegated whatever the auto-commit state.
        impl.commitTransaction();
    }

    public void rollback() throws SQLException
    {
        checkOpen();
        impl.rollbackTransaction();
    }

    public Savepoint setSavepoint() throws SQLException
    {
        checkOpen();
        // Incremented before the implementation call, so a failed call still uses up its number;
        // the first call sends SP_1.
        int id = ++savepointCounter;
        String name = "SP_" + id;
        impl.setSavepoint(name);
        return new BaseSavepoint(id, null, name);
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        checkOpen();
        // A null name fails with message 6004 and SQLState 3B001 before the implementation is
        // called.
        if (name == null)
            throw exceptions.getException(6004, "3B001");
        impl.setSavepoint(name);
        // Id 0, with the user's name as both the name and the server name; getSavepointId throws
        // for it.
        return new BaseSavepoint(0, name, name);
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        checkOpen();
        impl.rollbackTransaction(savepointName(savepoint));
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        checkOpen();
        impl.releaseSavepoint(savepointName(savepoint));
    }

    private String savepointName(Savepoint savepoint) throws SQLException
    {
        // Null or a foreign Savepoint type fails with 6004; the server name of any BaseSavepoint
        // is accepted.
        if (!(savepoint instanceof BaseSavepoint))
            throw exceptions.getException(6004, "3B001");
        return ((BaseSavepoint) savepoint).serverName;
    }

    /** A savepoint: unnamed ones have an id and the generated server name SP_id. */
    static class BaseSavepoint implements Savepoint
    {
        private final int id;
        private final String name;
        /**
         * The name sent to the implementation, for named and unnamed savepoints alike.
         */
        final String serverName;

        BaseSavepoint(int id, String name, String serverName)
        {
            this.id = id;
            this.name = name;
            this.serverName = serverName;
        }

        public int getSavepointId() throws SQLException
        {
            // A non-null name marks a named savepoint, whose id is not offered.
            if (name != null)
                throw new SQLException("Named savepoint has no id", "HY000");
            return id;
        }

        public String getSavepointName() throws SQLException
        {
            if (name == null)
                throw new SQLException("Unnamed savepoint has no name", "HY000");
            return name;
        }
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        checkOpen();
        // The cache changes only after the implementation accepts the level.
        impl.setTransactionIsolation(level);
        transactionIsolation = level;
    }

    /** The level last set (TRANSACTION_READ_COMMITTED until then). */
    public int getTransactionIsolation() throws SQLException
    {
        checkOpen();
        return transactionIsolation;
    }

    public String getCatalog() throws SQLException
    {
        checkOpen();
        return impl.getCatalog();
    }

    // ------------------------------------------------------------------ client information

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        try {
            checkOpen();
            // A null value is sent as "", and the cache keeps what the implementation returns
            // rather than the argument.
            if (APPLICATION_NAME.equalsIgnoreCase(name))
                applicationName = impl.setClientApplicationName(value == null ? "" : value);
            else if (CLIENT_ACCOUNTING_INFO.equalsIgnoreCase(name))
                clientAccountingInfo = impl.setClientAccountingInfo(value == null ? "" : value);
        } catch (SQLException e) {
            // Any SQLException, a closed connection included, becomes an SQLClientInfoException
            // naming this property with REASON_UNKNOWN and keeping the cause.
            Map<String, ClientInfoStatus> failed = new HashMap<>();
            failed.put(name, ClientInfoStatus.REASON_UNKNOWN);
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), failed, e);
        }
    }

    /** Sets both ApplicationName and ClientAccountingInfo: a name the properties lack is cleared. */
    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        String app = properties == null ? null : properties.getProperty(APPLICATION_NAME);
        String acc = properties == null ? null : properties.getProperty(CLIENT_ACCOUNTING_INFO);
        // Example: with properties holding only ApplicationName while accounting info was set
        // earlier, ApplicationName is set and accounting info is sent as ""; a name neither given
        // nor set before is not sent.
        if (app != null || applicationName != null)
            setClientInfo(APPLICATION_NAME, app);
        if (acc != null || clientAccountingInfo != null)
            setClientInfo(CLIENT_ACCOUNTING_INFO, acc);
    }

    public String getClientInfo(String name) throws SQLException
    {
        checkOpen();
        if (APPLICATION_NAME.equalsIgnoreCase(name))
            return applicationName;
        if (CLIENT_ACCOUNTING_INFO.equalsIgnoreCase(name))
            return clientAccountingInfo;
        // Unknown names give null, as do known names never set.
        return null;
    }

    public Properties getClientInfo() throws SQLException
    {
        checkOpen();
        Properties p = new Properties();
        // Only names that have been set appear.
        if (applicationName != null)
            p.setProperty(APPLICATION_NAME, applicationName);
        if (clientAccountingInfo != null)
            p.setProperty(CLIENT_ACCOUNTING_INFO, clientAccountingInfo);
        return p;
    }

    // ------------------------------------------------------------------ warnings, close, wrapper

    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        checkOpen();
        warnings.clear();
    }

    public void close() throws SQLException
    {
        // A second close does nothing.
        if (closed)
            return;
        try {
            impl.close();
        } finally {
            // Set in finally, so a failing impl.close still leaves the connection closed.
            closed = true;
        }
    }

    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    public boolean isValid(int timeout) throws SQLException
    {
        // Answers from the closed flag alone; neither the timeout nor the server is consulted.
        return !closed;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Tries this connection first, then the implementation; otherwise it throws message 6007
        // with the interface name.
        if (iface.isInstance(this))
            return iface.cast(this);
        if (iface.isInstance(impl))
            return iface.cast(impl);
        throw exceptions.getException(6007, new String[] {iface.getName()});
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this) || iface.isInstance(impl);
    }

    public int getNetworkTimeout() throws SQLException
    {
        checkOpen();
        // Reports the value the implementation stored; setNetworkTimeout is not offered.
        return m_networkTimeout;
    }

    // ------------------------------------------------------------------ reauthentication

    public boolean supportsReauthentication() throws SQLException
    {
        checkOpen();
        return impl.supportsReauthentication();
    }

    public String getCurrentUser() throws SQLException
    {
        checkOpen();
        return impl.getCurrentUser();
    }

    public void setCurrentUser(String user) throws SQLException
    {
        // Same as the two-argument form with empty properties.
        setCurrentUser(user, new Properties());
    }

    public void setCurrentUser(String user, Properties properties) throws SQLException
    {
        checkOpen();
        impl.setCurrentUser(user, properties);
    }

    public void resetUser() throws SQLException
    {
        checkOpen();
        impl.resetUser();
    }

    // ------------------------------------------------------------------ not supported

    public Statement createStatement() throws SQLException
    {
        // Every method from here to the end throws the SQLFeatureNotSupportedException built by
        // notSupported, naming itself; overloads share one name.
        throw notSupported("createStatement");
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        throw notSupported("prepareStatement");
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        throw notSupported("prepareCall");
    }

    public String nativeSQL(String sql) throws SQLException
    {
        throw notSupported("nativeSQL");
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        throw notSupported("getMetaData");
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        // Read-only mode can be neither set nor queried.
        throw notSupported("setReadOnly");
    }

    public boolean isReadOnly() throws SQLException
    {
        throw notSupported("isReadOnly");
    }

    public void setCatalog(String catalog) throws SQLException
    {
        // getCatalog is delegated, but setting the catalog is not offered.
        throw notSupported("setCatalog");
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        throw notSupported("createStatement");
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        throw notSupported("prepareStatement");
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        throw notSupported("prepareCall");
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        throw notSupported("getTypeMap");
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        throw notSupported("setTypeMap");
    }

    public void setHoldability(int holdability) throws SQLException
    {
        throw notSupported("setHoldability");
    }

    public int getHoldability() throws SQLException
    {
        throw notSupported("getHoldability");
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        throw notSupported("createStatement");
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                              int resultSetHoldability) throws SQLException
    {
        throw notSupported("prepareStatement");
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability) throws SQLException
    {
        throw notSupported("prepareCall");
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw notSupported("prepareStatement");
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        throw notSupported("prepareStatement");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        throw notSupported("prepareStatement");
    }

    public Clob createClob() throws SQLException
    {
        throw notSupported("createClob");
    }

    public Blob createBlob() throws SQLException
    {
        throw notSupported("createBlob");
    }

    public NClob createNClob() throws SQLException
    {
        throw notSupported("createNClob");
    }

    public SQLXML createSQLXML() throws SQLException
    {
        throw notSupported("createSQLXML");
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        throw notSupported("createArrayOf");
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        throw notSupported("createStruct");
    }

    public void setSchema(String schema) throws SQLException
    {
        throw notSupported("setSchema");
    }

    public String getSchema() throws SQLException
    {
        throw notSupported("getSchema");
    }

    public void abort(Executor executor) throws SQLException
    {
        // abort is not offered, so close is the only way to end the connection.
        throw notSupported("abort");
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        // The timeout can only come from the implementation, through m_networkTimeout.
        throw notSupported("setNetworkTimeout");
    }
}
