/*
 * Checked exception that carries an arbitrary payload object, stored as given. Subclasses read the
 * protected field directly to narrow its type.
 */
package com.fenvelin.libs.exceptions;

public class GLVExceptionWithData extends Exception {
    private static final long serialVersionUID = -5448500956088325999L;
    protected Object data;

    public GLVExceptionWithData(String detailMessage, Object adata) {
        super(detailMessage);
        data = adata;
    }

    public GLVExceptionWithData(String detailMessage, Throwable throwable, Object adata) {
        super(detailMessage, throwable);
        data = adata;
    }

    public Object getData() {
        return data;
    }
}
