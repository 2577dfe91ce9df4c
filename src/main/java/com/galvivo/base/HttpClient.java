/*
 * Builds one POST per call from a URL and a header map that live on the instance: callers add
 * headers, then requestHttp writes the body as UTF-8 and post reads the reply into an
 * HttpClientResponse. Asynchronous requests from all instances share one static single-thread
 * executor, so their listeners run there rather than on the caller's thread. The hashing overload
 * adds a header before delegating, and the JSON overload serializes the object first. I/O errors
 * are logged, not thrown, and leave the code at -1 or the content null.
 */
package com.galvivo.base;

import com.galvivo.base.Crypto.CryptoHashType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * POSTs a body to one URL. With a listener the request runs on the SDK's request thread, one after
 * another in the order they were made; without one it runs on the caller's thread.
 */
public class HttpClient {
    private static final String HASH_HEADER = "X-Content-Hash";

    public enum HttpContentType {
        URL_ENCODING("application/x-www-form-urlencoded"),
        TEXT_PLAIN("text/plain"),
        JSON("application/json");

        private String value;
        HttpContentType(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    public interface HttpRequestListener {
        void onHttpResponse(HttpClientResponse response);
    }

    /**
     * The HTTP status code (-1 when no answer came) and the body (null when no answer came).
     */
    public static class HttpClientResponse {
        public int code = -1;
        public String content = null;
    }

    /**
     * Static and single-threaded, so asynchronous requests from every feature and instance run one
     * at a time, and a slow server delays all the requests after it.
     */
    private static final ExecutorService requestThread = Executors.newSingleThreadExecutor();
    private final String url;
    /**
     * LinkedHashMap sends headers in the order they were added; adding the same name twice
     * replaces the earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpClient(String url) {
        this.url = url;
    }

    /**
     * A null value sends no header.
     */
    public void addHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    public void setContentTypeHeader(String contentType) { addHeader("Content-Type", contentType); }
    public void setAcceptHeader(String contentType) { addHeader("Accept", contentType); }

    public HttpClientResponse requestHttp(JSONObject json, HttpRequestListener listener) {
        return requestHttp(json.toString(), listener);
    }

    /**
     * Sends the body's hash in the HASH_HEADER header, for the server to check.
     */
    public HttpClientResponse requestHttp(String body, CryptoHashType hashType, HttpRequestListener listener) {
        try {
            // The hash covers the same UTF-8 bytes that post writes, so a server hashing the
            // received body gets the same digest; if the algorithm is missing, the request still
            // goes out without the header.
            addHeader(HASH_HEADER, Crypto.createHash(hashType, body.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e) {
            Logger.w("requestHttp : " + e);
        }
        return requestHttp(body, listener);
    }

    /**
     * @return the response when listener is null; null when the listener will get it
     */
    public HttpClientResponse requestHttp(final String body, final HttpRequestListener listener) {
        if (listener == null) {
            return post(body);
        }
        requestThread.execute(new Runnable() {
            @Override
            public void run() {
                // The listener always gets a response object, even on failure, with code -1 when
                // no status arrived.
                listener.onHttpResponse(post(body));
            }
        });
        return null;
    }

    private HttpClientResponse post(String body) {
        HttpClientResponse response = new HttpClientResponse();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            response.code = connection.getResponseCode();
            // A status of 400 or higher has its body in the error stream; getErrorStream can
            // return null, and the loop's null check then leaves the content empty.
            InputStream in = (response.code < 400) ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, so the loop stops on any count that is not
            // above 0.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
            // The content is set only after a status has arrived; an exception before this point
            // leaves it null.
            response.content = content.toString("UTF-8");
            connection.disconnect();
        }
        catch (IOException e) {
            Logger.w("requestHttp " + url + " : " + e);
        }
        return response;
    }
}
