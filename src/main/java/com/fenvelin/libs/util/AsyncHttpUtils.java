/*
 * Downloads a URL to a file on a background thread with OkHttp and can report read progress along
 * the way. A static initializer creates one CookieManager that accepts every cookie, installs it
 * as the process-wide default CookieHandler and wraps it in a shared cookie jar.
 * getClientForRequest builds a fresh client for each call, attaching that jar when asked and a
 * network interceptor that wraps the response body in ProgressResponseBody. Progress callbacks
 * therefore fire on the download thread as the body stream is consumed.
 */
package com.fenvelin.libs.util;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class AsyncHttpUtils {
    private static JavaNetCookieJar cookieJar;
    private static CookieManager cookieManager;

    static {
        okHttpClientInit();
    }
    private static void okHttpClientInit() {
        // setup okHttpClient for cookies
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // Setting the JVM default means java.net connections outside OkHttp also use this
        // accept-all cookie store.
        CookieHandler.setDefault(cookieManager);
        cookieJar = new JavaNetCookieJar(cookieManager);
    }

    /**
     * Build a client
     */
    private static OkHttpClient getClientForRequest(int timeout, boolean withCookies, final HttpProgressListener progressListener) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        if (withCookies) {
            clientBuilder = clientBuilder.cookieJar(cookieJar);
        }
        if (progressListener != null) {
            // The interceptor replaces each response body with a counting wrapper, so the listener
            // sees bytes as the caller reads them rather than when the response headers arrive.
            clientBuilder = clientBuilder.addNetworkInterceptor(chain->{
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                        .build();
            });
        }

        // apply timeout if needed
        if (timeout >= 0) {
            // A negative timeout, as downloadFileAsync passes, leaves OkHttp's default timeouts in
            // place. Zero sets all three to zero, which OkHttp treats as no timeout.
            clientBuilder = clientBuilder.readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .connectTimeout(timeout, TimeUnit.SECONDS);
        }
        return clientBuilder.build();
    }

    private static HttpResponse convertResponse(Response okresponse) {
        Headers headers = okresponse != null && okresponse.headers() != null ? okresponse.headers() : null;
        // When a body exists, its byte stream is handed to HttpResponse unread, so whatever
        // consumes it drives the download and the progress callbacks.
        return okresponse != null && okresponse.body() != null ? new HttpResponse(okresponse.code(), okresponse.body().byteStream(), headers) :
                okresponse.body() == null ? new HttpResponse(okresponse.code(), null, headers) :
                        new HttpResponse(-1, null, headers);
    }

    /**
     * The https check runs on the calling thread and reports through onFailed without starting a
     * thread. A malformed URL makes Request.Builder throw here, also on the caller's thread. Only
     * IOExceptions from the call or the file write reach onFailed. Completion shows up as an
     * onProgress call with done true once the body is read to its end.
     */
    public static void downloadFileAsync(String fromUrl, String toPath, boolean mustUseSSL, boolean trustAllCertificates, HttpProgressListener progressListener) {
        // build the request
        Request request = new Request.Builder().url(fromUrl).build();
        if (mustUseSSL && !request.isHttps()) {
            if (progressListener != null) {
                progressListener.onFailed(new IOException("SSL is required but the address is not https: " + fromUrl));
            }
            return;
        }
        // Cookies are off for downloads, and -1 keeps the default timeouts.
        OkHttpClient getClient = getClientForRequest(-1, false, progressListener);

        new Thread(()->{
            try {
                Response okResponse = getClient.newCall(request).execute();
                HttpResponse theResponse = convertResponse(okResponse);
                theResponse.asFile(new File(toPath));
            } catch (IOException e) {
                if (progressListener != null) {
                    progressListener.onFailed(e);
                }
            }
        }).start();
    }

    public interface HttpProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
        void onFailed(IOException e);
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final HttpProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, HttpProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            // The value is passed through unchanged. OkHttp reports -1 when the length is unknown,
            // and that -1 is what onProgress receives as contentLength.
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Caching the buffered source means repeated source() calls share one counting wrapper
            // and one running total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // The running total lives in this wrapper and accumulates across every read on one
                // body. Example: reads of 8192, 8192 and 100 bytes and then -1 report 8192, 16384
                // and 16484, and finally 16484 again with done true.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    progressListener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
