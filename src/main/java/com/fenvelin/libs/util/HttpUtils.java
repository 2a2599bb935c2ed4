/*
 * Wraps OkHttp, plus a few HttpURLConnection and servlet helpers, into static calls for GET, POST,
 * DELETE, downloads, uploads and client-IP lookup. Each OkHttp call takes a client from
 * getClientForRequest, which returns or derives one from the shared defaultClient, and builds its
 * request through buildRequest or inline. It then either runs the request through executeRequest,
 * which returns an HttpResponse wrapping the still-open body, or reads and closes the response
 * itself. The shared static state is defaultClient plus one CookieManager with its
 * JavaNetCookieJar, and the jar is attached only when a caller asks for cookies. setupClient
 * replaces both, so it should run before any request that needs its TLS settings.
 */
package com.fenvelin.libs.util;

import com.fenvelin.libs.util.exceptions.HttpAccessDeniedException;
import com.fenvelin.libs.util.exceptions.HttpException;
import com.fenvelin.libs.util.exceptions.HttpNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import okhttp3.CacheControl;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HttpUtils {

    /**
     * Result codes of downloadFileWithErrorCode; downloadFile turns only DOWNLOAD_OK into true.
     */
    public static final int DOWNLOAD_OK = 1;
    public static final int DOWNLOAD_NOT_FOUND = 0;
    public static final int DOWNLOAD_FAILED = -1;

    /**
     * Passing this, or any value not above zero, as a timeout makes getClientForRequest keep
     * defaultClient's own timeouts.
     */
    public static final int DEFAULT_TIMEOUT = -1;
    public static final int HTTP_ERROR_CODE_NOT_FOUND = 404;
    public static final int HTTP_ERROR_CODE_ACCESS_DENIED = 403;

    public static final int STATUS_CODE_UNKNOWN = -1;


    private final static String HTTP_METHOD_POST = "POST";
    private static final String HTTP_METHOD_GET = "GET";
    private static final String HTTP_METHOD_DELETE = "DELETE";

    /**
     * Base client that every request derives from; setupClient replaces it, and clients built from
     * it with newBuilder share its connection pool.
     */
    private static OkHttpClient defaultClient = new OkHttpClient.Builder()
            .build();

    /**
     * Cookie store shared by the JVM default CookieHandler and by OkHttp clients built with
     * useCookies; okHttpClientInit recreates it.
     */
    private static JavaNetCookieJar cookieJar;
    private static CookieManager cookieManager;

    static {
        // Runs once at class load, so cookieManager and cookieJar are set before the first request
        // or setupClient call.
        okHttpClientInit();
    }

    /**
     * Creates a fresh CookieManager that accepts cookies from any host and installs it as the
     * JVM-wide default CookieHandler, so HttpURLConnection calls in this process also use it. It
     * then wraps the manager for OkHttp. Calling this again drops every cookie stored so far.
     */
    private static void okHttpClientInit() {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        cookieJar = new JavaNetCookieJar(cookieManager);
    }

    /**
     * Rebuilds defaultClient from a fresh builder with the given socket factory. The trust-manager
     * form is used when a trust manager is supplied, and connection specs are applied only when
     * non-null. The cookie store is then reset, so cookies gathered before this call are lost.
     */
    public static void setupClient(SSLSocketFactory sslSocketFactory, X509TrustManager x509TrustManager, List<ConnectionSpec> connectionSpecs) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (x509TrustManager != null ) {

            builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
        } else {
            builder.sslSocketFactory(sslSocketFactory);
        }
        if (connectionSpecs != null) {
            builder.connectionSpecs(connectionSpecs);
        }
        defaultClient = builder.build();
        okHttpClientInit();
    }

    /**
     * Return the OKHTTP client associated to the current instance
     *
     * @return
     */
    private static OkHttpClient getClientForRequest() {
        return getClientForRequest(-1);
    }

    private static OkHttpClient getClientForRequest(int timeoutSecs) {
        return getClientForRequest(timeoutSecs, false);
    }

    private static OkHttpClient getClientForRequest(boolean useCookies) {
        return getClientForRequest(-1, useCookies);
    }

    /**
     * Builds a per-call client only when needed. A positive timeout yields a copy of defaultClient
     * with read, write and connect timeouts all set to that many seconds, plus the cookie jar if
     * asked. Cookies alone yield a copy with just the jar. Otherwise the shared defaultClient
     * itself is returned; for example, timeoutSecs 0 with useCookies false returns defaultClient
     * unchanged.
     */
    private static OkHttpClient getClientForRequest(int timeoutSecs, boolean useCookies) {
        if (timeoutSecs > 0) {
            // newBuilder copies defaultClient's settings, so TLS settings from setupClient carry
            // over to the derived client.
            OkHttpClient.Builder builder = defaultClient.newBuilder();
            if (useCookies) {
                builder = builder.cookieJar(cookieJar);
            }
            return builder
                    .readTimeout(timeoutSecs, TimeUnit.SECONDS)
                    .writeTimeout(timeoutSecs, TimeUnit.SECONDS)
                    .connectTimeout(timeoutSecs, TimeUnit.SECONDS)
                    .build();
        } else if (useCookies) {
            return defaultClient.newBuilder()
                    .cookieJar(cookieJar)
                    .build();
        } else {
            return defaultClient;
        }

    }

    /**
     * Create a request based on string url, headers and http method to be executed later.
     *
     * @param url
     * @param headers
     * @return
     * @throws Exception
     */
    private static Request buildRequest(String url, Map<String, String> headers) throws Exception {
        // Each overload in this chain fills one more argument, ending with no form parameters, no
        // file and caching allowed.
        return buildRequest(url, headers, HTTP_METHOD_GET);
    }

    private static Request buildRequest(String url, Map<String, String> headers, String method) throws Exception {
        return buildRequest(url, headers, method, null);
    }

    private static Request buildRequest(String url, Map<String, String> headers, String method, Map<String, String> formParameters) throws Exception {
        return buildRequest(url, headers, method, formParameters, true);
    }

    private static Request buildRequest(String url, Map<String, String> headers, String method, Map<String, String> formParameters, boolean useCache) throws Exception {
        return buildRequest(url, headers, method, formParameters, null, null, null, null, useCache);
    }

    /**
     * Directly set a real header to the proposed request. This can be a POST, GET, DELETE or else.
     * Please refer to Okhttp for extensive explanations.
     *
     * @param url
     * @param headers
     * @param method
     * @param formParameters
     * @param file:           The file that we want to be concerned by the request
     * @param fileContent:    the content of the file that we want to be concerned by the request
     * @param filename:       the name of the file to create/upload
     * @param fileField       the field associated in the request for this file (for forms for example)
     * @param useCache
     * @return
     * @throws Exception
     */
    private static Request buildRequest(String url, Map<String, String> headers, String method, Map<String, String> formParameters, File file, byte[] fileContent, String filename, String fileField, boolean useCache) throws Exception {
        // Simple GET request first
        Request.Builder reqBuilder = new Request.Builder().url(url);
        // Per-host headers go in first, so a header of the same name in the caller's map, set
        // below with header(), replaces it.
        reqBuilder = injectNeededHeaders(url, reqBuilder);
        if (headers != null) {
            for (String key : headers.keySet()) {
                reqBuilder = reqBuilder.header(key, headers.get(key));
            }
        }
        // With caching off, FORCE_NETWORK makes OkHttp skip any response cache and always contact
        // the server.
        if (!useCache) {
            reqBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        // Only POST and DELETE with form parameters, a file or byte content get a body. A POST
        // with none of these gets no post() call, so the builder keeps its default GET method. A
        // DELETE with none takes the bodyless branch below.
        if ((HTTP_METHOD_POST.equals(method) || HTTP_METHOD_DELETE.equals(method)) &&
                (formParameters != null || file != null || fileContent != null)) {
            RequestBody body = null;
            // Any file or byte content switches to multipart/form-data, with the form parameters
            // sent as plain parts ahead of the file part.
            if (file != null || fileContent != null) {
                MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
                multiPartBuilder.setType(MultipartBody.FORM);

                if (formParameters != null) {
                    for (Map.Entry<String, String> entry : formParameters.entrySet()) {
                        multiPartBuilder = multiPartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                }
                // The part's filename falls back to the File's own name; with only byte content
                // and no filename it stays null.
                if (filename == null && file != null) {
                    filename = file.getName();
                }
                // Default part name for the file when the caller gives none.
                if (fileField == null) {
                    fileField = "file";
                }
                MediaType mediaType = MediaType.parse("application/octet-stream");
                RequestBody fileBody;
                // A File wins over byte content when both are given. A File that does not exist
                // fails with FileNotFoundException before anything is sent. Either way the part is
                // typed application/octet-stream.
                if (file != null) {
                    if (!file.exists()) {
                        throw new FileNotFoundException();
                    }
                    fileBody = RequestBody.create(mediaType, file);
                } else {
                    fileBody = RequestBody.create(mediaType, fileContent);
                }
                body = multiPartBuilder
                        .addFormDataPart(fileField, filename, fileBody)
                        .build();
            } else {
                // Without a file this becomes a URL-encoded form body. Values are encoded here as
                // UTF-8 and added with addEncoded so OkHttp does not encode them again, while keys
                // go in exactly as given. Example: {"q": "a b"} is sent as q=a+b.
                FormBody.Builder formBuilder = new FormBody.Builder();

                for (Map.Entry<String, String> entry : formParameters.entrySet()) {
                    String encodedITem = null;
                    try {
                        encodedITem = URLEncoder.encode(entry.getValue(), "utf-8");
                    } catch (Exception e) {

                    }
                    formBuilder = formBuilder.addEncoded(entry.getKey(), encodedITem);
                }
                body = formBuilder.build();
            }

            // One body serves both methods; only the method name differs.
            if (HTTP_METHOD_POST.equals(method)) reqBuilder = reqBuilder.post(body);
            else reqBuilder = reqBuilder.delete(body);
        } else if (HTTP_METHOD_DELETE.equals(method)) {
            reqBuilder = reqBuilder.delete(); // delete without a body, just need the wanted header.
        }
        // This Content-Type header is set on every request built here, after the caller's headers,
        // so it replaces any Content-Type the caller passed.
        reqBuilder.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return reqBuilder.build();
    }

    /**
     * Wraps the status code, headers and the unread body stream into an HttpResponse without
     * consuming the body, so the underlying response stays open until that HttpResponse is closed.
     */
    private static HttpResponse convertResponse(Response res) {
        Headers headers = res != null && res.headers() != null ? res.headers() : null;
        return res != null && res.body() != null ? new HttpResponse(res.code(), res.body().byteStream(), headers) : res.body() == null ? new HttpResponse(res.code(), null, headers) : new HttpResponse(-1, null, headers);
    }

    /**
     * @param url
     * @param postValues
     * @return
     * @deprecated
     */
    @Deprecated
    public static String getStringFromURLPOSTWithSession(String url, Map<String, String> postValues) {
        // POSTs through a client that carries the shared cookie jar, so cookies set by earlier
        // session calls are sent and new ones are kept.
        return getStringFromURLPOST(url, postValues, true);
    }

    /**
     * @param url The url to be retrieved. If a cookie is transmitted from the web-site, we keep it for next usage
     * @return
     * @throws Exception connection issues
     * @deprecated
     */
    @Deprecated
    public static String getStringFromURLWithSession(String url) throws Exception {
        // GET with default timeouts through the client that carries the cookie jar.
        return getStringFromURL(url, -1, true);
    }

    /**
     * Sets the stored cookies on the connection's Cookie header
     */
    private static void setCookiesIfNeeded(HttpURLConnection conn) {
        // Every cookie in the shared store is sent, whichever host it came from. Cookies are
        // joined with ";" and the trailing separator is removed below, so cookies a=1 and b=2 give
        // "a=1;b=2". The header is left unset when the store is empty.
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        StringBuilder cookieToSet = null;
        if (cookies.size() > 0) {
            cookieToSet = new StringBuilder();
            for (HttpCookie cookie : cookies) {
                cookieToSet.append(cookie).append(";");
            }
            cookieToSet.deleteCharAt(cookieToSet.length() - 1);
            conn.setRequestProperty("Cookie", cookieToSet.toString());
        }
    }

    /**
     * Copies Set-Cookie headers from an HttpURLConnection response into the shared store. Only the
     * first cookie parsed from each header is kept. It is stored with a null URI, so it is not
     * tied to the host that set it.
     */
    private static void retrieveCookiesIfNeeded(HttpURLConnection conn) {
        List<String> headers = conn.getHeaderFields().get("Set-Cookie");
        if (headers != null) {
            for (String header : headers) {
                List<HttpCookie> cookieList = HttpCookie.parse(header);
                HttpCookie cookie = cookieList.get(0);
                cookieManager.getCookieStore().add(null, cookie);
            }
        }
    }

    /**
     * Probes the URL with a plain GET through HttpURLConnection rather than OkHttp. Any status
     * below 400 counts as existing. A malformed URL, a connection failure or a 4xx/5xx status
     * gives false.
     */
    public static boolean isExistingURL(String urlName) {
        try {
            URL url = new URL(urlName);
            HttpURLConnection urlConnection = null;
            // The HTTPS cast only narrows the type; openConnection already picks the
            // implementation from the URL scheme.
            if (urlName.contains("https://")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            urlConnection.setRequestMethod(HTTP_METHOD_GET);
            urlConnection.connect();
            return (urlConnection.getResponseCode() < 400);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches the page as a string, parses it with Jsoup and returns the inner HTML of the body,
     * dropping the head.
     */
    public static String getBodyFromURL(String url) throws Exception {
        String html = getStringFromURL(url);
        Document doc = Jsoup.parse(html);
        return doc.select("body").html();
    }

    /**
     * Simple GET request, with basic param
     *
     * @param url
     * @return
     * @throws Exception
     * @deprecated
     */
    @Deprecated
    public static String getStringFromURL(String url) throws Exception {
        // Default timeout, no cookies.
        return getStringFromURL(url, -1);
    }

    /**
     * Simple GET request, without complex param
     *
     * @param url
     * @param timeout
     * @return
     * @throws Exception
     * @deprecated
     */
    @Deprecated
    public static String getStringFromURL(String url, int timeout) throws Exception {
        return getStringFromURL(url, timeout, false);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public static String getStringFromURL(String url, int timeout, boolean isWithSession) throws Exception {
        // The body is read into a string before the finally block closes the response; exceptions
        // are rethrown unchanged.
        HttpResponse response = null;
        try {
            response = get(url, timeout, isWithSession);
            return response.asString();
        } catch (Exception e) {
            throw e;
        } finally {
            if (response != null) {
                response.safeClose();
            }
        }

    }

    /**
     * @deprecated
     */
    @Deprecated
    public static byte[] download(HttpURLConnection httpCon) {
        // Reads the whole body of an already opened connection. Any failure, including an error
        // status that makes getInputStream throw, is reported as null rather than thrown.
        try {
            //InputStream returns data to our program.
            InputStream in = httpCon.getInputStream();
            return convertStreamToByteArray(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * See downloadHgtFile(final String url, final int rows, final int cols, final int timeout)
     *
     * @param url
     * @param rows
     * @param cols
     * @return
     * @throws Exception
     */
    public static short[][] downloadHgtFile(final String url, final int rows, final int cols) throws Exception {
        // Keeps defaultClient's own timeouts.
        return downloadHgtFile(url, rows, cols, -1);
    }


    /**
     * Fills the given buffer completely from the stream
     */
    private static byte[] readRow0(final byte[] out, final InputStream stream) throws IOException {
        // A single read may return fewer bytes than asked, so this loops and advances the offset
        // until the buffer is full. End of stream before that raises an IOException instead of
        // returning a partial row. Example: a 6-byte buffer filled by reads of 4 and 2 bytes ends
        // with offset 6 and size 0.
        int offset = 0, size = out.length, read;
        while (size > 0) {
            read = stream.read(out, offset, size);
            if (read < 0) {
                throw new IOException("Unexpected EOF");
            }
            offset += read;
            size -= read;
        }
        return out;
    }

    /**
     * Given a remote HGT file, return it as a matrix of short values
     *
     * @param url
     * @param rows
     * @param cols
     * @param timeout
     * @return
     * @throws Exception
     */
    public static short[][] downloadHgtFile(final String url, final int rows, final int cols, final int timeout) throws Exception {
        // The body is read as a raw grid of rows × cols signed 16-bit big-endian samples.
        // Try-with-resources closes the response once the matrix is built or a read fails.
        try (Response response = getClientForRequest(timeout).newCall(buildRequest(url, null)).execute()) {
            InputStream stream = response.body().byteStream();
            short[][] dem = new short[rows][];
            // One buffer is reused for every row of cols samples at two bytes each, so cols 3
            // needs 6 bytes. Each row is copied into its own short array, so later reads cannot
            // overwrite earlier rows.
            byte[] out = new byte[cols * 2];
            // rows are filled from the last index down to the first
            for (int row = rows; row-- > 0; ) {
                dem[row] = new short[cols];
                // Viewing the bytes as a big-endian ShortBuffer turns each byte pair into one
                // short; for example, bytes 0x01 0x02 become 258.
                ShortBuffer out2 = ByteBuffer.wrap(readRow0(out, stream)).order(ByteOrder.BIG_ENDIAN).asShortBuffer();
                out2.get(dem[row]);
            }
            return dem;
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Please refer to download(String, int, boolean)
     */
    public static byte[] download(String urlName) {
        // DEFAULT_TIMEOUT keeps the client's own timeouts.
        return download(urlName, DEFAULT_TIMEOUT);
    }

    /**
     * Please refer to download(String, int, boolean)
     */
    public static byte[] download(String urlName, int timeout) {
        try {
            // With throwException false no HttpException is raised, so this catch only satisfies
            // the checked signature, and failures come back as null.
            return download(urlName, timeout, false);
        } catch (HttpException e) {
            return null;
        }
    }

    /**
     * Download the data returned by the queried url. Data are returned as a byte array. If data is an image, feed it to the builder
     * like this:
     * BitmapFactory.decodeByteArray(bytes, 0, bytes.length); //An image will be appropriately parsed
     *
     * @param urlName        URL to be queried to retrieve the data.
     * @param timeoutMs      The maximum time, in seconds, to wait for the data to be returned
     * @param throwException Set to true to prevent swallowing 404/403 exceptions
     * @return A byte array is returned, containing the needed data
     */
    public static byte[] download(String urlName, int timeoutMs, boolean throwException) throws HttpException {
        // The timeout goes to getClientForRequest, which applies it in seconds; values not above
        // zero keep the defaults.
        OkHttpClient client = getClientForRequest(timeoutMs);
        Request req = null;
        Response response = null;

        byte[] bytes = null;
        try {
            req = buildRequest(urlName, null);
            GLog.v("A cache exists ? " + req.cacheControl().noCache());
            response = client.newCall(req).execute();
            // The body is read fully into memory while the response is open. A non-success status
            // leaves bytes null unless throwException asks for 404 or 403 to be raised; other
            // statuses, such as 500, give null in both modes.
            if (response != null && response.isSuccessful() && response.body() != null) {
                bytes = response.body().bytes();
            } else if (response != null && throwException && response.code() == HTTP_ERROR_CODE_NOT_FOUND) {
                throw new HttpNotFoundException();
            } else if (response != null && throwException && response.code() == HTTP_ERROR_CODE_ACCESS_DENIED) {
                throw new HttpAccessDeniedException();
            }
        } catch (HttpException e) {
            // HttpException subclasses pass through to the caller, while I/O and request-building
            // errors fall into the next catch and leave bytes null.
            throw e;
        } catch (Exception e) {
            // other failures are reported as a null result
        } finally {
            // Closing here frees the connection in every outcome, after bytes() has already copied
            // the body.
            if (response != null) {
                response.close();
            }
        }
        return bytes;
    }

    /**
     * Same as downloadFile(url, destinationFolder, false, false).
     */
    public static boolean downloadFile(String url, String destinationFolder) {
        // Any HTTP error is reported as false.
        return downloadFile(url, destinationFolder, false, false);
    }

    /**
     * Collapses the three codes to a boolean, so DOWNLOAD_NOT_FOUND and DOWNLOAD_FAILED both
     * become false.
     */
    public static boolean downloadFile(String url, String destinationFolder, boolean stopIfNotExists, boolean stopIfHttpError) {
        int result = downloadFileWithErrorCode(url, destinationFolder, stopIfNotExists, stopIfHttpError);
        switch (result) {
            case (DOWNLOAD_OK):
                return true;
            case (DOWNLOAD_FAILED):
            case (DOWNLOAD_NOT_FOUND):
            default:
                return false;
        }
    }

    /**
     * Fetches with a plain GET and maps the result. Status 403 is treated exactly like 404, and
     * both are settled by stopIfNotExists alone without reaching asFile. Any other status goes to
     * asFile, and a true result gives DOWNLOAD_OK. An IOException or a false result falls through
     * to DOWNLOAD_FAILED, and the finally block still closes the response.
     */
    public static int downloadFileWithErrorCode(String url, String destinationFolder, boolean stopIfNotExists, boolean stopIfHttpError) {
        HttpResponse res = null;
        try {
            res = get(url);
            int code = res.getCode();
            if ((code == HTTP_ERROR_CODE_NOT_FOUND || code == HTTP_ERROR_CODE_ACCESS_DENIED) && !stopIfNotExists) {
                return DOWNLOAD_NOT_FOUND;
            } else if ((code == HTTP_ERROR_CODE_NOT_FOUND || code == HTTP_ERROR_CODE_ACCESS_DENIED) && stopIfNotExists) {
                return DOWNLOAD_OK;
            } else if (res.asFile(new File(destinationFolder))) {
                return DOWNLOAD_OK;
            }
        } catch (IOException e) {
        } finally {
            if (res != null) {
                res.safeClose();
            }
        }
        return DOWNLOAD_FAILED;
    }

    /**
     * @param uploadFile
     * @param serverUrl
     * @return
     * @deprecated
     */
    @Deprecated
    public static String uploadFile(File uploadFile, String serverUrl) {
        // No field name, so buildRequest's default part name is used, with default timeouts.
        return uploadFile(uploadFile, serverUrl, null, -1);
    }

    /**
     * Please refer to uploadContent(File, byte[], String, String, String, int)
     */
    @Deprecated
    public static String uploadContent(byte[] content, String serverUrl, String filename) {
        return uploadContent(content, serverUrl, filename, null, -1);
    }

    @Deprecated
    public static String uploadFile(File uploadFile, String serverUrl, String field) {
        return uploadContent(uploadFile, null, serverUrl, null, field, -1);
    }

    @Deprecated
    public static String uploadContent(byte[] content, String serverUrl, String filename, String field) {
        return uploadContent(null, content, serverUrl, filename, field, -1);
    }

    @Deprecated
    public static String uploadFile(File uploadFile, String serverUrl, int timeoutSecs) {
        return uploadFile(uploadFile, serverUrl, null, timeoutSecs);
    }

    @Deprecated
    public static String uploadContent(byte[] content, String serverUrl, String filename, int timeoutSecs) {
        return uploadContent(content, serverUrl, filename, null, timeoutSecs);
    }

    @Deprecated
    public static String uploadFile(File uploadFile, String serverUrl, String field, int timeoutSecs) {
        return uploadContent(uploadFile, null, serverUrl, null, field, timeoutSecs);
    }

    @Deprecated
    public static String uploadContent(byte[] content, String serverUrl, String filename, String field, int timeoutSecs) {
        return uploadContent(null, content, serverUrl, filename, field, timeoutSecs);
    }

    /**
     * The file is checked up front, so a missing file gives null here rather than sending a
     * request. Any exception, I/O failures included, is printed and turned into null. The response
     * is closed only after its body has been read as a string.
     */
    @Deprecated
    public static String uploadContent(File uploadFile, byte[] content, String serverUrl, String filename, String field, int timeoutSecs) {

        HttpResponse res = null;
        try {
            if (uploadFile != null && !uploadFile.exists()) {
                throw new FileNotFoundException("file object not null, but file not exists!");
            }

            res = post(serverUrl, uploadFile, content, filename, field, timeoutSecs);
            return res.asString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (res != null) {
                res.safeClose();
            }
        }
        return null;
    }

    /**
     * Sends the raw bytes, typed with the given media type, as the whole body with no form or
     * multipart wrapping.
     */
    public static HttpResponse post(String serverUrl, byte[] content, MediaType mediaType, int timeoutSecs) throws IOException {
        return post(serverUrl, null, content, mediaType, timeoutSecs);
    }

    /**
     * Builds the request inline rather than through buildRequest, so neither the fixed
     * Content-Type header nor a cache option is applied. Per-host headers go first, then caller
     * headers replace any with the same name.
     */
    public static HttpResponse post(String serverUrl, Map<String, String> headers, byte[] content, MediaType mediaType, int timeoutSecs) throws IOException {
        Request.Builder reqBuilder = new Request.Builder().url(serverUrl);
        reqBuilder = injectNeededHeaders(serverUrl, reqBuilder);
        if (headers != null) {
            for (String key : headers.keySet()) {
                reqBuilder = reqBuilder.header(key, headers.get(key));
            }
        }
        Request req = reqBuilder
                .post(RequestBody.create(mediaType, content))
                .build();
        return executeRequest(getClientForRequest(timeoutSecs), req);
    }

    /**
     * The overloads from here down only fill in defaults and funnel into the eight-argument post.
     */
    public static HttpResponse post(String serverUrl, File fileContent) throws IOException {

        return post(serverUrl, fileContent, (Map<String, String>) null);
    }

    public static HttpResponse post(String serverUrl, File fileContent, Map<String, String> formParameters) throws IOException {
        return post(serverUrl, fileContent, null, formParameters, -1);
    }

    public static HttpResponse post(String serverUrl, byte[] fileContent, String filename) throws IOException {
        return post(serverUrl, fileContent, filename, (Map<String, String>) null);
    }

    public static HttpResponse post(String serverUrl, byte[] fileContent, String filename, Map<String, String> formParameters) throws IOException {
        return post(serverUrl, fileContent, filename, null, formParameters, -1);
    }

    public static HttpResponse post(String serverUrl, File fileContent, String filename) throws IOException {
        return post(serverUrl, fileContent, filename, null);
    }

    public static HttpResponse post(String serverUrl, File fileContent, String filename, Map<String, String> formParameters) throws IOException {
        return post(serverUrl, null, fileContent, null, null, filename, formParameters, -1);
    }

    public static HttpResponse post(String serverUrl, byte[] fileContent, String filename, String field) throws IOException {
        return post(serverUrl, fileContent, filename, field, null);
    }

    public static HttpResponse post(String serverUrl, byte[] fileContent, String filename, String field, Map<String, String> formParameters) throws IOException {
        return post(serverUrl, null, null, fileContent, filename, field, formParameters, -1);
    }

    public static HttpResponse post(String serverUrl, File fileContent, int timeoutSecs) throws IOException {

        return post(serverUrl, fileContent, (Map<String, String>) null, timeoutSecs);
    }

    public static HttpResponse post(String serverUrl, File fileContent, Map<String, String> formParameters, int timeoutSecs) throws IOException {
        return post(serverUrl, fileContent, null, formParameters, timeoutSecs);
    }

    public static HttpResponse post(String serverUrl, byte[] fileContent, String filename, int timeoutSecs) throws IOException {
        return post(serverUrl, fileContent, filename, (Map<String, String>) null, timeoutSecs);
    }

    public static HttpResponse post(String serverUrl, byte[] fileContent, String filename, Map<String, String> formParameters, int timeoutSecs) throws IOException {
        return post(serverUrl, fileContent, filename, null, formParameters, timeoutSecs);
    }

    public static HttpResponse post(String serverUrl, File fileContent, String filename, int timeoutSecs) throws IOException {
        return post(serverUrl, fileContent, filename, null, timeoutSecs);
    }

    public static HttpResponse post(String serverUrl, File fileContent, String filename, Map<String, String> formParameters, int timeoutSecs) throws IOException {
        return post(serverUrl, null, fileContent, null, null, filename, formParameters, timeoutSecs);
    }

    public static HttpResponse post(String serverUrl, byte[] fileContent, String filename, String field, int timeoutSecs) throws IOException {
        return post(serverUrl, fileContent, filename, field, null, timeoutSecs);
    }

    public static HttpResponse post(String serverUrl, byte[] fileContent, String filename, String field, Map<String, String> formParameters, int timeoutSecs) throws IOException {
        return post(serverUrl, null, null, fileContent, filename, field, formParameters, timeoutSecs);
    }
    public static HttpResponse post(String serverUrl, File file, byte[] content, String filename, String field, int timeoutSecs) throws IOException {
        return post(serverUrl, null, file, content, filename, field, null, timeoutSecs);
    }

    /**
     * Any request-building failure, including a missing file, is wrapped in an IOException. The
     * returned HttpResponse owns the open body, so the caller must close it.
     */
    public static HttpResponse post(String serverUrl, Map<String, String> headers, File fileContent, byte[] byteContent, String filename, String field, Map<String, String> formParameters, int timeoutSecs) throws IOException {
        OkHttpClient client = getClientForRequest(timeoutSecs);
        Request req = null;
        try {
            req = buildRequest(serverUrl, headers, HTTP_METHOD_POST, formParameters, fileContent, byteContent, filename, field, true);
        } catch (Exception e) {
            throw new IOException("Can't build url", e);
        }
        return executeRequest(client, req);
    }

    /**
     * String-body variant: the text becomes the body with the given media type, per-host headers
     * are applied before the caller's, and no cookie jar is attached.
     */
    public static HttpResponse post(String serverUrl, String content, Map<String, String> headers, MediaType mediaType, int timeoutSecs) throws IOException {
        OkHttpClient client = getClientForRequest(timeoutSecs);

        Request.Builder reqBuilder = new Request.Builder().url(serverUrl);
        reqBuilder = injectNeededHeaders(serverUrl, reqBuilder);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                reqBuilder.header(entry.getKey(), entry.getValue());
            }
        }
        Request req = reqBuilder
                .post(RequestBody.create(mediaType, content))
                .build();
        return executeRequest(client, req);
    }

    /**
     * Adds fixed headers chosen by substrings of the URL. Only the first matching branch applies,
     * and headers the caller sets afterwards under the same names replace these values.
     */
    private static Request.Builder injectNeededHeaders(String url, Request.Builder reqBuilder) {
        if (url.contains("") || url.contains("")) {
            reqBuilder = reqBuilder.header("User-Agent", "TRAILAPP")
                    .header("referer", "http://api.vendor.example");
        } else if (url.contains("nominatim.openstreetmap.org")) {
            reqBuilder = reqBuilder.header("User-Agent", "TRAILAPP");
        } else if (url.contains("api.tiqets.com")) {
            reqBuilder = reqBuilder.header("Authorization", "");
        } else if (url.contains("wikimedia")) {
            reqBuilder = reqBuilder.header("User-Agent", "");
        }
        return reqBuilder;
    }

    @Deprecated
    public static String getStringFromURLPOST(String url, Map<String, String> postValues) {
        return getStringFromURLPOST(url, postValues, false);
    }

    /**
     * Any failure, such as a value that cannot be encoded or an I/O error, is printed and gives
     * null. The body string is read before the finally block closes the response.
     */
    @Deprecated
    public static String getStringFromURLPOST(String url, Map<String, String> postValues, boolean useCookies) {
        HttpResponse res = null;
        try {

            res = post(url, postValues, useCookies);
            return res.asString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (res != null) {
                res.safeClose();
            }
        }
        return null;
    }

    @Deprecated
    public static String getStringFromURLPOST(String url, String content, String contentType, String userAgent, boolean useCookies) {
        // Builds the request by hand without injectNeededHeaders; only the user agent and referer
        // rules below apply. A given user agent replaces the default one. Content-Type comes from
        // the argument, both as a header and as the body's media type. The client keeps default
        // timeouts and attaches the cookie jar only when useCookies is true.
        try {
            OkHttpClient client = getClientForRequest(useCookies);

            Request.Builder reqBuilder = new Request.Builder().url(url);
            if (userAgent != null) {
                reqBuilder = reqBuilder.header("User-Agent", userAgent);
            } else {
                if (url.contains("") || url.contains("")) {
                    reqBuilder = reqBuilder.header("User-Agent", "TRAILAPP");
                }
            }
            if (url.contains("") || url.contains("")) {
                reqBuilder = reqBuilder.header("referer", "http://api.vendor.example");
            }
            reqBuilder = reqBuilder.header("Content-Type", contentType);

            Request req = reqBuilder
                    .post(RequestBody.create(MediaType.parse(contentType), content))
                    .build();

            // Try-with-resources closes the response once its body has been read as a string.
            try (Response response = client.newCall(req).execute()) {
                return convertResponse(response).asString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Do not forget the exception when reading the result
     *
     * @deprecated
     */
    @Deprecated
    public static String getStringFromURLWithoutException(String url) {
        // Null stands for every failure, so callers cannot tell a network error from a bad URL.
        try {
            return getStringFromURL(url);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @deprecated
     */
    @Deprecated
    public static byte[] convertStreamToByteArray(InputStream is) throws IOException {
        // Copies the stream in 4 KB chunks until read returns no bytes. It then closes the input
        // stream as well, so the caller must not reuse it.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] b = new byte[4096];

        for (int bytesRead = is.read(b); bytesRead > 0; bytesRead = is.read(b)) {
            os.write(b, 0, bytesRead);
        }

        byte[] result = os.toByteArray();
        os.close();
        is.close();
        return result;
    }

    /**
     * Uses the same copy loop as convertStreamToByteArray. The content is decoded as UTF-8 only at
     * the end, so multi-byte characters split across chunks stay intact.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] b = new byte[4096];

        for (int bytesRead = is.read(b); bytesRead > 0; bytesRead = is.read(b)) {
            os.write(b, 0, bytesRead);
        }

        byte[] result = os.toByteArray();
        os.close();
        is.close();
        return new String(result, "UTF-8");
    }

    /**
     * Returns the user real IP address, taken from its HTTP request
     *
     * @param request
     * @return
     */
    public static String getOriginIPAddress(HttpServletRequest request) {
        // Header names are lowercased so lookups of the lowercase candidate names below match
        // whatever case the client sent. With no nearby address, the first address of a forwarded
        // list wins.
        Map<String, String> map = new HashMap<>();
        for (Enumeration<String> e = request.getHeaderNames(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            String value = request.getHeader(key);
            // If a header name repeats in different case, the last one seen wins. For a header
            // repeated under the same name, getHeader returns only its first value.
            map.put(key.toLowerCase(), value);
            GLog.v("putting " + key.toLowerCase() + " with value: " + value);
        }
        return getOriginIPAddress(map, request.getRemoteAddr(), null);
    }

    /**
     * Works like the one-argument form, but nearbyAddress lets the address just before a known
     * proxy be chosen from a forwarded chain.
     */
    public static String getOriginIPAddress(HttpServletRequest request, String nearbyAddress) {
        Map<String, String> map = new HashMap<>();
        for (Enumeration<String> e = request.getHeaderNames(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            String value = request.getHeader(key);
            map.put(key.toLowerCase(), value);
            GLog.v("putting " + key.toLowerCase() + " with value: " + value);
        }
        return getOriginIPAddress(map, request.getRemoteAddr(), nearbyAddress);
    }

    /**
     * Return the original IP Address of an user that has access to a website. Basically we check here
     * if the user have accessed the website through a load balancer. If so, return the initial ip address,
     * not the one of the load balancer.
     * Header ip is as follow: client IP, proxy 1 IP, proxy2 IP, etc.
     *
     * @param headers
     * @return
     */
    public static String getOriginIPAddress(Map<String, String> headers, String defaultAddress, String nearbyAddress) {
        // Candidates are tried in this order and the first usable value wins. A missing, empty or
        // "unknown" value moves on to the next header, and if no header is usable defaultAddress
        // is returned.
        String[] ipHeaderCandidates = new String[]{
                "x-forwarded-for",
                "proxy-client-ip",
                "wl-proxy-client-ip",
                "HTTP_CLIENT_IP",
                "HTTP_X_FORWARDED_FOR"};
        int length = ipHeaderCandidates.length;
        String ip = null;
        for (int i = 0; i < length; i++) {
            ip = headers.get(ipHeaderCandidates[i]);
            GLog.v("--> header value get: " + ip);
            if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
                ip = null;
            }
            if (ip != null) {
                if (ip.contains(",")) { // can use several proxy!
                    if (nearbyAddress != null) {
                        String[] tab = ip.split(",");
                        for (int j = 0; j < tab.length; j++) {
                            tab[j] = tab[j].trim();
                        }
                        List<String> l = Arrays.asList(tab);
                        int index = l.indexOf(nearbyAddress);
                        if (index < 1) {
                            ip = ip.split(",")[0].trim(); // we take the client ip normally
                        } else {
                            ip = l.get(index - 1);
                        }
                    } else {
                        ip = ip.split(",")[0].trim(); // we take the client ip normally
                    }
                }
            }
            if (ip != null) {
                break;
            }
        }
        return ip != null ? ip : defaultAddress;
    }

    /**
     * Builds a query string such as a=1&b=x+y from the map, encoding keys and values as UTF-8 in
     * the map's iteration order. An empty map gives an empty result.
     */
    private static String getQuery(Map<String, String> values) throws UnsupportedEncodingException {
        boolean isFirst = true;
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (isFirst) isFirst = false;
            else result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Download the given url using basic authentification and default timeout
     *
     * @param urlName
     * @param user
     * @param password
     * @return
     * @throws IOException
     */
    @Deprecated
    public static byte[] downloadWithBasicAuth(String urlName, String user, String password) throws IOException {
        return downloadWithBasicAuth(urlName, user, password, 50);
    }

    /**
     * Download the given url using basic authentification and the given timeout
     *
     * @param urlName
     * @param user
     * @param password
     * @return
     * @throws IOException
     */
    @Deprecated
    public static byte[] downloadWithBasicAuth(String urlName, String user, String password, int timeoutMs) throws IOException {
        // Opens a plain HttpURLConnection rather than OkHttp and sends an Authorization Basic
        // header built from user and password. Line breaks in the encoded value are stripped so
        // the header stays on one line. The timeout is applied as the read timeout only, which
        // HttpURLConnection takes in milliseconds.
        URL url = new URL(urlName);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        String userpassword = user + "" + password;
        String encodedAuthorization = Base64.encode(userpassword
                .getBytes("utf-8")).replaceAll("\n", "");
        con.setRequestProperty("Authorization", "Basic " + encodedAuthorization);

        con.setReadTimeout(timeoutMs);

        con.connect();

        // Errors, including rejected credentials that make getInputStream throw, come back from
        // download as null rather than as an exception.
        return download(con);
    }

    /**
     * These get overloads fill in defaults: no extra headers, default timeouts, no cookies and
     * caching allowed.
     */
    public static HttpResponse get(final String url) throws IOException {
        return get(url, -1);
    }

    public static HttpResponse get(final String url, int timeoutSecs) throws IOException {
        return get(url, timeoutSecs, false);
    }

    public static HttpResponse get(final String url, boolean useCookies) throws IOException {
        return get(url, -1, useCookies);
    }

    /**
     * Simple GET request, without specific parameter
     *
     * @param url
     * @param timeoutSecs
     * @param useCookies
     * @return
     * @throws IOException
     */
    public static HttpResponse get(final String url, int timeoutSecs, boolean useCookies) throws IOException {
        return get(url, null, timeoutSecs, useCookies, true);
    }

    public static HttpResponse get(final String url, int timeoutSecs, boolean useCookies, boolean useCache) throws IOException {
        return get(url, null, timeoutSecs, useCookies, useCache);
    }

    /**
     * Request-building errors are wrapped in IOException. The caller owns the returned
     * HttpResponse and must close it.
     */
    public static HttpResponse get(final String url, Map<String, String> headers, int timeoutSecs, boolean useCookies, boolean useCache) throws IOException {
        OkHttpClient client = getClientForRequest(timeoutSecs, useCookies);
        Request req = null;
        try {
            req = buildRequest(url, headers, HTTP_METHOD_GET, null, null, null, null, null, useCache);
        } catch (Exception e) {
            throw new IOException("Can't build url", e);
        }
        return executeRequest(client, req);
    }

    /**
     * On success the open Response is handed to the HttpResponse, so closing it becomes the
     * caller's job. On failure, a response that was already obtained is closed before the
     * exception is rethrown.
     */
    public static HttpResponse executeRequest(OkHttpClient client, Request req) throws IOException {
        Response response = null;
        try {
            response = client.newCall(req).execute();
            return convertResponse(response);
        } catch (Exception e) {
            if (response != null) {
                response.close();
            }
            throw e;
        }
    }

    /**
     * A null map means buildRequest builds no body, while an empty map sends an empty form.
     */
    public static HttpResponse post(final String url, Map<String, String> fieldValues) throws IOException {
        return post(url, null, fieldValues, -1, false);
    }

    public static HttpResponse post(final String url, Map<String, String> fieldValues, int timeoutSecs) throws IOException {
        return post(url, null, fieldValues, timeoutSecs, false);
    }

    public static HttpResponse post(final String url, Map<String, String> fieldValues, boolean useCookies) throws IOException {
        return post(url, null, fieldValues, -1, useCookies);
    }

    public static HttpResponse post(final String url, Map<String, String> headers, Map<String, String> formParameters, int timeoutSecs, boolean useCookies) throws IOException {
        OkHttpClient client = getClientForRequest(timeoutSecs, useCookies);
        Request req = null;
        try {
            req = buildRequest(url, headers, HTTP_METHOD_POST, formParameters);
        } catch (Exception e) {
            throw new IOException("Can't build url", e);
        }
        return executeRequest(client, req);
    }

    /**
     * The DELETE carries no body, because buildRequest gets no form parameters and takes its
     * bodyless delete() branch.
     */
    public static HttpResponse delete(final String url) throws IOException {
        return delete(url, -1);
    }

    public static HttpResponse delete(final String url, int timeoutSecs) throws IOException {
        OkHttpClient client = getClientForRequest(timeoutSecs);
        Request req = null;

        try {
            req = buildRequest(url, null, HTTP_METHOD_DELETE);
        } catch (Exception e) {
            throw new IOException("Can't build url", e);
        }
        return executeRequest(client, req);
    }

    /**
     * Returns the pool of the current defaultClient. Per-call clients derived from it share this
     * pool; a client built later by setupClient gets a new pool.
     */
    public static ConnectionPool getConnectionPool() {
        return defaultClient.connectionPool();
    }

    /**
     * Return the cookie corresponding to parameter name.
     *
     * @param request
     * @param name
     * @return
     */
    public static Cookie getCookie(HttpServletRequest request, String name) {
        // getCookies returns null, not an empty array, when the request has no cookies, hence this
        // check.
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        // Name matching is exact and case-sensitive, and the first match wins if a name repeats.
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) {
                return cookie;
            }
        }
        return null;
    }

    public static boolean isWebsiteLinkValid(String url, int timeoutMs) {
        try {
            // Converts milliseconds to whole seconds, rounding up: 1500 ms gives 2 s and 1 ms
            // gives 1 s, while 0 stays 0 and keeps the default timeouts. Only 2xx and 3xx codes
            // count as valid, and any exception gives false.
            HttpResponse response = get(url, (timeoutMs + 999) / 1000);
            int code = response.getCode();
            response.close();
            return code >= 200 && code < 400;
        } catch (Exception e) {
            return false;
        }
    }

}
