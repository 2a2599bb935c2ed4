/*
 * Contract for a JDBC-backed connection. Open it first, then run SQL as updates, queries or
 * prepared statements, and group work between openTransaction and commitTransaction. Finish with
 * close, or with closeSafe, which declares no checked exception.
 */
package com.fenvelin.libs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public interface GenericDatabaseConnection {
    public void open() throws FenvelinDatabaseException;

    public void close() throws FenvelinDatabaseException;

    public void closeSafe();

    public boolean isAvailable();

    public Connection getNativeConnection();

    public PreparedStatement makeStatement(String sql) throws FenvelinDatabaseException;

    public void doUpdate(String sql) throws FenvelinDatabaseException;

    public ResultSet doSelect(String sql) throws FenvelinDatabaseException;

    public void openTransaction() throws FenvelinDatabaseException;

    public void commitTransaction() throws FenvelinDatabaseException;
}
