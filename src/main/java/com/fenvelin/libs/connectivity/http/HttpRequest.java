/*
 * Adds no behavior: the constructor passes the URL and method to the parent, whose unchecked
 * HttpRequestException reports failures.
 */
package com.fenvelin.libs.connectivity.http;

/**
 * An HTTP request: Kevin Sawicki's HttpRequest (com.github.kevinsawicki:http-request), under the
 * libraries' name.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {

    /**
     * Prepares a request of the given method ("GET", "POST"...) to the url.
     */
    public HttpRequest(CharSequence url, String method) throws HttpRequestException {
        super(url, method);
    }
}
