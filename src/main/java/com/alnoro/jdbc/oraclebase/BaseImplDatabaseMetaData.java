package com.alnoro.jdbc.oraclebase;

/**
 * The type an implementation connection's factory returns; it has no members of its own.
 */
public abstract class BaseImplDatabaseMetaData
{
}
