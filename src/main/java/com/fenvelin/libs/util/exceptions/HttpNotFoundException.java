/*
 * Represents an HTTP 404 response as an HttpException with that fixed code.
 */
package com.fenvelin.libs.util.exceptions;

public class HttpNotFoundException extends HttpException {

    public HttpNotFoundException() {
        super(404);
    }
}
