/*
 * Narrows GLVExceptionWithData to a GLVDataManagerCallerRequest payload. Both constructors accept
 * only that type, so the payload is typed from the start.
 */
package com.fenvelin.libs.exceptions;

import com.fenvelin.libs.data.GLVDataManagerCallerRequest;

public class GLVExceptionWithCallerRequest extends GLVExceptionWithData {
    private static final long serialVersionUID = -5448500956088325989L;

    public GLVExceptionWithCallerRequest(String detailMessage, GLVDataManagerCallerRequest callerRequest) {
        super(detailMessage, callerRequest);
    }

    public GLVExceptionWithCallerRequest(String detailMessage, Throwable throwable, GLVDataManagerCallerRequest callerRequest) {
        super(detailMessage, throwable, callerRequest);
    }

    /**
     * The cast holds because the constructors only store a GLVDataManagerCallerRequest, or null,
     * which casts to null.
     */
    public GLVDataManagerCallerRequest getCallerRequest() {
        return (GLVDataManagerCallerRequest) data;
    }
}
