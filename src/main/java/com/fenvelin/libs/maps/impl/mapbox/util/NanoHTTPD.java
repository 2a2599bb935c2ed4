package com.fenvelin.libs.maps.impl.mapbox.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The NanoHTTPD API that MapboxHTTPD is written against (the server listens once constructed,
 * serve(uri, method, header, parms, files) answers with a Response built from a status line, a
 * MIME type and the data), on top of the served org.nanohttpd:nanohttpd library.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    /**
     * Starts listening on the port.
     *
     * @param wwwroot unused: subclasses answer every request in serve
     * @throws IOException when the port cannot be opened
     */
    public NanoHTTPD(int port, File wwwroot) throws IOException {
        super(port);
        // Daemon threads, so a running server does not keep the process alive.
        start(SOCKET_READ_TIMEOUT, true);
    }

    public int getPort() {
        return getListeningPort();
    }

    /**
     * Answers a request.
     *
     * @param uri    the percent-decoded URI, without the query
     * @param method "GET", "POST", ...
     * @param header the header fields, lower-case names
     * @param parms  the query and form parameters
     * @param files  the names of the temporary files holding uploaded data
     */
    public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
        Properties files = new Properties();
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            Map<String, String> body = new HashMap<>();
            try {
                session.parseBody(body);
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
            files.putAll(body);
        }
        Properties header = new Properties();
        header.putAll(session.getHeaders());
        Properties parms = new Properties();
        parms.putAll(session.getParms());

        Response response = serve(session.getUri(), session.getMethod().name(), header, parms, files);
        return response.toServed();
    }

    /**
     * An answer: a status line such as "200 OK", a MIME type, and the data.
     */
    public static class Response {
        public String status;
        public String mimeType;
        public InputStream data;
        private final byte[] mText;

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
            this.mText = null;
        }

        public Response(String status, String mimeType, String txt) {
            this.status = status;
            this.mimeType = mimeType;
            this.mText = txt.getBytes(StandardCharsets.UTF_8);
            this.data = new ByteArrayInputStream(mText);
        }

        fi.iki.elonen.NanoHTTPD.Response toServed() {
            final String line = status;
            final int requestStatus = Integer.parseInt(line.split(" ")[0]);
            fi.iki.elonen.NanoHTTPD.Response.IStatus istatus = new fi.iki.elonen.NanoHTTPD.Response.IStatus() {
                @Override
                public String getDescription() {
                    return line;
                }

                @Override
                public int getRequestStatus() {
                    return requestStatus;
                }
            };
            if (mText != null) {
                // A text answer may be sent many times (MapboxHTTPD keeps its error answers), so
                // each sending reads the text from the start.
                return newFixedLengthResponse(istatus, mimeType, new ByteArrayInputStream(mText), mText.length);
            }
            return newChunkedResponse(istatus, mimeType, data);
        }
    }
}
