package com.fenvelin.libs.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

/**
 * Wraps a status code, a body stream, an optional exception and a header map; the body stream can
 * be consumed only once.
 */
public class HttpResponse {

    private int mCode;
    private Exception mException;

    private InputStream mIS;

    private Map<String, String> mHeaders;

    HttpResponse(int code, InputStream is, Headers headers) {
        this(code, is, null, headers);
    }

    HttpResponse(int code, InputStream is, Exception e, Headers headers) {
        mCode = code;
        mIS = is;
        mException = e;
        // Header names are copied with one value each, so a header sent several times keeps only
        // the value returned by Headers.get.
        mHeaders = new HashMap<String, String>();

        // Headers convertion
        for (String name : headers.names()) {
            mHeaders.put(name, headers.get(name));
        }
    }

    /**
     * Get exception (null if exception has not occurred)
     *
     * @return Exception
     */
    public Exception getException() {
        return mException;
    }

    /**
     * Get response HTTP code
     *
     * @return int
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Get response headers
     *
     * @return Map
     */
    public Map<String, String> getHeaders() {
        return this.mHeaders;
    }

    /**
     * Is response a success
     *
     * @return True or False
     */
    public boolean isSuccess() {
        // Redirect codes in 300..399 count as success, not only 2xx.
        return mCode >= 200 && mCode < 400;
    }

    /**
     * Close data stream
     *
     * @throws IOException
     */
    public void close() throws IOException {
        mIS.close();
    }

    /**
     * Safe close data stream (ignore IO exception)
     */
    public void safeClose() {
        try {
            this.close();
        } catch (IOException ioEx) {
            //
        }
    }

    /**
     * Return response body as Stream
     *
     * safeClose() must be called after response use to free resources.
     *
     * @return InputStream
     */
    public InputStream asStream() {
        return mIS;
    }

    /**
     * Return response body as ByteArrayOuputStream
     *
     * @return ByteArrayOuputStream
     * @throws IOException
     */
    public ByteArrayOutputStream asByteArrayOuputStream() throws IOException {
        // Reads the body to its end and always closes the stream, even when reading throws.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int len;

            // Read bytes until the end of the stream
            while ((len = mIS.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }

            bos.flush();
            return bos;
        } finally {
            this.safeClose();
        }
    }

    /**
     * Return response body as String
     *
     * @return String
     * @throws IOException
     */
    public String asString() throws IOException {
        // The stream is closed afterwards, so no other as* method can be called on the same
        // response.
        try {
            return HttpUtils.convertStreamToString(mIS);
        } finally {
            this.safeClose();
        }
    }

    /**
     * Return response body as File
     *
     * @return boolean
     * @throws IOException
     */
    public boolean asFileIfAvailable(File file) throws IOException {
        // On a non-success code nothing is written, false is returned and the stream is left open.
        if (this.isSuccess()) {
            return asFile(file);
        }
        return false;
    }

    /**
     * Return response body as File
     *
     * @return boolean
     * @throws IOException
     */
    public boolean asFile(File file) throws IOException {
        // Overwrites any existing file; true means the copy finished, since failures throw
        // instead.
        try {
            int read;
            InputStream inputStream = mIS;
            FileOutputStream outputStream = new FileOutputStream(file);

            // Start read response body
            byte[] bytes = new byte[4096];

            // The loop stops on a read of 0 or -1.
            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }

            outputStream.close();
            return true;
        } finally {
            this.safeClose();
        }
    }

}
