/*
 * Checked exception of the connection classes. It carries a fixed message and, when given, the
 * underlying failure as its cause.
 */
package com.fenvelin.libs.db;

public class FenvelinDatabaseException extends Exception{
    
    public FenvelinDatabaseException(){
        super("A database error occurs!");
    }

    public FenvelinDatabaseException(Exception e) {
        super("A database error occurs", e);
    }
}
