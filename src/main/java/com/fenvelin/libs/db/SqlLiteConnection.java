/*
 * JDBC connection built like SQLiteConnection but using the org.sqlite.JDBC driver and a
 * jdbc:sqlite: URL. The constructor records the path, open connects, and the statement methods
 * need an opened, still-open connection. Transactions are BEGIN and COMMIT statements sent through
 * doUpdate.
 */
package com.fenvelin.libs.db;

import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class SqlLiteConnection implements GenericDatabaseConnection {
	private static Hashtable<String, Connection> CONNECTIONS=new Hashtable<String, Connection>();
    
    private class ConnectionParams{
        Connection connection;
        boolean blocking;
    }
	
	private String _hst,
		_database,
		_username,
		_password;
	
	private int _port;
	
	private Connection _conn;
	
	public SqlLiteConnection(String db){
		_database=db;
		_hst="localhost";
		_port=0;
		_conn=null;
	}
	
	@Override
	public void open() throws FenvelinDatabaseException{
		Connection retour=null;
		try {
			// Loading the class lets the driver register with DriverManager. A missing driver or a
			// failed connect surfaces as FenvelinDatabaseException.
			Class.forName("org.sqlite.JDBC");
			retour = null;
			// For example, the path /data/app.db gives jdbc:sqlite:/data/app.db.
			String dbUrl = "jdbc:sqlite:" + _database;
			Log.i("Database", "database url: " + dbUrl);
			retour = DriverManager.getConnection(dbUrl);			
		} catch (Exception e) {
			throw new FenvelinDatabaseException(e);
		} 
		// Only reached on success, so a failed open leaves any earlier connection in place.
		_conn=retour;
		return;
	}

	@Override
	public void close() throws FenvelinDatabaseException{
		try {
			// A null _conn, before any open, throws NullPointerException, which is wrapped as
			// well.
			_conn.close();
		} catch (Exception e) {
			throw new FenvelinDatabaseException(e);
		}
	}
	
	@Override
	public void closeSafe(){
		try {
			_conn.close();
		} catch (Exception e) {
		
		}
	}
	
	@Override
	public boolean isAvailable(){
		// True from the first successful open onward, even after close, so the statement methods
		// also call isClosed.
		return (_conn!=null);
	}
	
	@Override
	public Connection getNativeConnection(){
		return _conn;
	}
	
	@Override
	public PreparedStatement makeStatement(String sql) throws FenvelinDatabaseException{
		if (!this.isAvailable())
			throw new IllegalStateException("Please open the database before, with open() method.");
		try {
			// The IllegalStateException is unchecked and not a SQLException, so it bypasses the
			// catch.
			if (_conn.isClosed())
				throw new IllegalStateException("Native database connector is closed.");
			
			return _conn.prepareStatement(sql);
		} catch (SQLException e) {
			throw new FenvelinDatabaseException(e);
		}
	}
	
	@Override
	public void doUpdate(String sql) throws FenvelinDatabaseException{
		if (!this.isAvailable())
			throw new IllegalStateException("Please open the database before, with open() method.");
		try {
			if (_conn.isClosed())
				throw new IllegalStateException("Native database connector is closed.");
			
			_conn.prepareStatement(sql).executeUpdate();
		} catch (SQLException e) {
			throw new FenvelinDatabaseException(e);
		}
	}
	
	@Override
	public ResultSet doSelect(String sql) throws FenvelinDatabaseException{
		if (!this.isAvailable())
			throw new IllegalStateException("Please open the database before, with open() method.");
		try {
			if (_conn.isClosed())
				throw new IllegalStateException("Native database connector is closed.");
			
			return _conn.prepareStatement(sql).executeQuery();
		} catch (SQLException e) {
			throw new FenvelinDatabaseException(e);
		}
	}


	@Override
	public void openTransaction() throws FenvelinDatabaseException {
		// Runs through doUpdate, so it is subject to the same open and closed checks.
		doUpdate("BEGIN TRANSACTION;");
	}

	@Override
	public void commitTransaction() throws FenvelinDatabaseException {
		doUpdate("COMMIT TRANSACTION;");
	}

}
