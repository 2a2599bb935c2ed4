/*
 * Represents an HTTP 403 response as an HttpException with that fixed code.
 */
package com.fenvelin.libs.util.exceptions;

public class HttpAccessDeniedException extends HttpException {

    public HttpAccessDeniedException() {
        super(403);
    }
}
