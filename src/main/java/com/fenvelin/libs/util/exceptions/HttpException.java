/*
 * Checked IOException that carries an HTTP status code, readable through getCode.
 */
package com.fenvelin.libs.util.exceptions;

import java.io.IOException;

public class HttpException extends IOException {

    private final int code;

    public HttpException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
