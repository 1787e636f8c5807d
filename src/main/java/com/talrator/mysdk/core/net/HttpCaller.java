/*
 * Runs one HTTP request on a shared thread pool and posts its result to the main looper. Builder
 * gathers the URL, method (GET by default), 10-second timeouts, an optional JSON body, headers and
 * a listener; build() fixes them into an HttpCaller. makeRequest() hands execute() to the pool,
 * and execute() turns an I/O failure into a status-0 HttpResponse instead of throwing, so the
 * listener receives a response for both answered and failed requests.
 */
package com.talrator.mysdk.core.net;

import android.os.Handler;
import android.os.Looper;

import com.talrator.mysdk.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request, built with {@link Builder}. makeRequest runs it on a background thread and hands
 * the {@link HttpResponse} to the listener on the main looper.
 */
public class HttpCaller {

    private static final Logger logger = Logger.getLogger(HttpCaller.class);
    /**
     * Shared by every caller; a cached pool creates threads as needed, so concurrent requests do
     * not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public enum RequestMethod {
        GET,
        POST
    }

    public interface HttpResponseListener {
        void onHttpResponse(HttpResponse response);
    }

    private final URL url;
    private final RequestMethod requestMethod;
    private final int connectTimeout;
    private final int readTimeout;
    private final String json;
    private final Map<String, String> requestProperties;
    private final HttpResponseListener listener;

    private HttpCaller(Builder builder) {
        this.url = builder.url;
        this.requestMethod = builder.requestMethod;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.json = builder.json;
        this.requestProperties = builder.requestProperties;
        this.listener = builder.listener;
    }

    /**
     * Returns at once and the request runs off the calling thread; without a listener the response
     * is computed and then dropped.
     */
    public void makeRequest() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = execute();
                if (listener != null) {
                    // The Handler targets the main looper, so the listener runs on the UI thread
                    // whichever pool thread finished the request.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHttpResponse(response);
                        }
                    });
                }
            }
        });
    }

    private HttpResponse execute() {
        HttpURLConnection connection = null;
        try {
            logger.i("MySDK_Common", requestMethod + " " + url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(requestMethod.name());
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Custom headers go first; with a JSON body the Content-Type set below then replaces
            // any Content-Type given here.
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, and getInputStream
            // would throw for them; a 404 thus reads the error body, a 200 the normal one.
            String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // Case-insensitive keys let callers look up "content-type" or "Content-Type" alike;
            // the null key, which holds the status line, is skipped because this comparator cannot
            // take null.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue());
                }
            }
            // For an error status the message repeats the body so the server's explanation reaches
            // the caller; otherwise it is the reason phrase, such as "OK".
            return new HttpResponse(status, body, status >= 400 ? body : connection.getResponseMessage(), headers);
        } catch (IOException e) {
            logger.e("MySDK_Common", "Request to " + url + " failed: " + e);
            // Status 0 with an empty body and no headers marks a request that got no answer, such
            // as a timeout or unreachable host; the exception text becomes the message.
            return new HttpResponse(0, "", e.toString(), new HashMap<String, List<String>>());
        } finally {
            // Runs on both the success and the I/O failure path, releasing the connection after
            // its response has been read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, for example for an error response without a body; that
        // reads as an empty string.
        if (in == null) {
            return "";
        }
        // try-with-resources closes the stream passed in whether the read finishes or throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are gathered first and decoded once, so a UTF-8 character split across two
            // 4096-byte reads is not broken.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static class Builder {
        private final URL url;
        private RequestMethod requestMethod = RequestMethod.GET;
        /**
         * Timeouts are in milliseconds, as HttpURLConnection takes them; 10000 gives ten seconds
         * each for connecting and for reading.
         */
        private int connectTimeout = 10000;
        private int readTimeout = 10000;
        private String json = null;
        private Map<String, String> requestProperties = new HashMap<>();
        private HttpResponseListener listener = null;

        public Builder(URL url) {
            this.url = url;
        }

        public Builder withRequestMethod(RequestMethod requestMethod) {
            this.requestMethod = requestMethod;
            return this;
        }

        public Builder withConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder withReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * The request body, sent as application/json.
         */
        public Builder withJSON(String json) {
            this.json = json;
            return this;
        }

        public Builder withRequestProperties(Map<String, String> requestProperties) {
            // Copies the given map, so later changes to the caller's map do not reach this
            // request.
            this.requestProperties = new HashMap<>(requestProperties);
            return this;
        }

        public Builder withHttpResponseListener(HttpResponseListener listener) {
            this.listener = listener;
            return this;
        }

        public HttpCaller build() {
            return new HttpCaller(this);
        }
    }
}
