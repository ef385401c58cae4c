package com.alnoro.jdbc.oraclebase;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The data-source specific part of a connection. BaseConnection fills the fields below before it
 * calls modifyUserSpecifiedConnectProperties and open(), and maps the java.sql.Connection methods
 * onto the abstract methods.
 */
public abstract class BaseImplConnection
{
    /** The connection properties (defaults filled in). */
    public BaseConnectionProperties connectProps;
    public BaseExceptions exceptions;
    public BaseWarnings warnings;
    /** The framework connection this implementation belongs to. */
    public BaseConnection connection;

    /** Passed to BaseSQL for statements this connection builds. */
    public boolean intoIsOptional;
    public boolean supportsDMLWithResults;
    public boolean supportsNativeBatchSQLForFailover;

    /** The status of a connection that failed over; nothing reads it. */
    protected void setConnectionStatus(int status)
    {
    }

    /**
     * The base merge for an alternate server: each value of the alternate properties replaces the
     * primary's (the alternate holds no null values, since put(name, null) removes a name).
     */
    public void mergeAlternateConnectProps(BaseConnectionProperties primaryProps,
                                           BaseConnectionProperties alternateProps) throws SQLException
    {
        Properties alternate = alternateProps.getProperties();
        for (String name : alternate.stringPropertyNames())
            primaryProps.put(name, alternate.getProperty(name));
    }

    public abstract void open() throws SQLException;

    public abstract void close() throws SQLException;

    protected abstract void commitTransaction() throws SQLException;

    protected abstract void rollbackTransaction() throws SQLException;

    protected abstract void rollbackTransaction(String savepointName) throws SQLException;

    protected abstract void setSavepoint(String savepointName) throws SQLException;

    protected abstract void releaseSavepoint(String savepointName) throws SQLException;

    protected abstract void startManualTransactionMode() throws SQLException;

    /** Leaving manual mode; the implementation commits. */
    protected abstract void stopManualTransactionMode() throws SQLException;

    protected abstract void setTransactionIsolation(int level) throws SQLException;

    protected abstract String getCatalog() throws SQLException;

    /** Sends the name and returns the value actually used (it may be cut). */
    protected abstract String setClientApplicationName(String name) throws SQLException;

    /** Sends the value and returns the value actually used (it may be cut). */
    protected abstract String setClientAccountingInfo(String info) throws SQLException;

    protected abstract boolean supportsReauthentication();

    protected abstract String getCurrentUser() throws SQLException;

    protected abstract void setCurrentUser(String user, Properties props) throws SQLException;

    protected abstract void resetUser() throws SQLException;

    /** Adds the properties this connection understands, with their defaults. */
    protected abstract void getImplPropertyInfo(BaseDriverPropertyInfos propSet);

    /** Checks and completes the user's properties before open(). */
    public abstract void modifyUserSpecifiedConnectProperties(BaseConnectionProperties properties,
            BaseConnection connection, BaseExceptions exceptions) throws SQLException;
}
