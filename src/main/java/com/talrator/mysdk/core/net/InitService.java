/*
 * Sends a session-start request to the backend and turns the reply into a SessionInitResponse.
 * initializeSession posts its work to a Handler on the main Looper. That work puts the
 * SessionInitRequest fields into a JSON body and gives it to an HttpCaller as a POST with 5000 ms
 * connect and read timeouts. The response listener parses an HTTP 200 body into a session id, a
 * list of broker addresses, a server timestamp and an optional crash report URL. Any other status,
 * a JSON error or a bad URL is reported through the callback's onFailure.
 */
package com.talrator.mysdk.core.net;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum makes INSTANCE the one instance, and its constructor fixes the base URL
 * that every request path is appended to.
 */
public enum InitService {
    INSTANCE;
    private static final Logger logger = Logger.getLogger(InitService.class);

    /**
     * Milliseconds, given to HttpCaller as both the connect timeout and the read timeout.
     */
    private static final int REQUEST_TIMEOUT = 5000;
    private final String baseUrl;

    /**
     * Paths appended to baseUrl; SESSIONS turns the base into base + "/api/v1/sessions/" for the
     * session POST.
     */
    enum Endpoint {
        SESSIONS("/api/v1/sessions/");

        private final String endpoint;

        Endpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String get() {
            return endpoint;
        }
    }

    InitService() {
        baseUrl = "https://backend.example";
    }

    public void initializeSession(SessionInitRequest request,
                                  Callback<SessionInitResponse, ErrorResponse> callback) {

        // The request is built and started inside a Runnable posted to the main Looper, so
        // initializeSession returns at once and never calls the callback before it has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                try {
                    // A MalformedURLException from here and a JSONException from the put calls
                    // both land in the outer catch and are reported with code -1.
                    URL url = new URL(baseUrl + Endpoint.SESSIONS.get());
                    // Each key takes one SessionInitRequest getter: appVerCode goes out as a JSON
                    // number and installationTime as a long.
                    JSONObject json = new JSONObject()
                            .put("installation_long", request.getInstallationLong())
                            .put("installation_time", request.getInstallationTime())
                            .put("app", request.getApp())
                            .put("app_ver_code", request.getAppVerCode())
                            .put("app_ver_name", request.getAppVerName());
                    HttpCaller httpCaller = new HttpCaller.Builder(url)
                            .withRequestMethod(HttpCaller.RequestMethod.POST)
                            .withConnectTimeout(REQUEST_TIMEOUT)
                            .withReadTimeout(REQUEST_TIMEOUT)
                            .withJSON(json.toString())
                            .withHttpResponseListener(
                                    new HttpCaller.HttpResponseListener() {
                                        @Override
                                        public void onHttpResponse(HttpResponse httpResponse) {
                                            // Only 200 counts as success; any other code,
                                            // including other 2xx such as 201 or 204, goes to
                                            // onFailure with the HTTP status code and message.
                                            if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                                try {
                                                    // session_id, broker_addresses and server_timestamp
                                                    // are required; if one is missing or can't be
                                                    // converted, the getter throws and the inner catch
                                                    // reports code -1 with the JSON error message.
                                                    JSONObject sessionJSON = new JSONObject(httpResponse.getResponseBody());
                                                    String sessionId = sessionJSON.getString("session_id");
                                                    JSONArray jsonBrokerAddresses = sessionJSON.getJSONArray("broker_addresses");
                                                    List<String> brokerAddresses = new ArrayList<>();
                                                    // Copies the JSON array into a list in server order;
                                                    // an empty array gives an empty list, not a failure.
                                                    for (int i = 0, size = jsonBrokerAddresses.length(); i < size; i++) {
                                                        brokerAddresses.add(jsonBrokerAddresses.getString(i));
                                                    }
                                                    long serverTimestamp = sessionJSON.getLong("server_timestamp");
                                                    SessionInitResponse sessionInitResponse = new SessionInitResponse(sessionId, brokerAddresses, serverTimestamp);
                                                    // crash_report_url is optional; when the key is
                                                    // absent the setter is skipped and getCrashReportUrl
                                                    // returns null.
                                                    if (sessionJSON.has("crash_report_url")) {
                                                        sessionInitResponse.setCrashReportUrl(sessionJSON.getString("crash_report_url"));
                                                    }
                                                    callback.onResponse(sessionInitResponse);
                                                } catch (JSONException e) {
                                                    callback.onFailure(new ErrorResponse(-1, e.getMessage()));
                                                }
                                            } else {
                                                callback.onFailure(new ErrorResponse(httpResponse.getStatusCode(), httpResponse.getMessage()));
                                            }
                                        }
                                    }
                            ).build();
                    httpCaller.makeRequest();

                } catch (MalformedURLException | JSONException e) {
                    // Uses toString rather than getMessage, so the reported text also carries the
                    // exception class name.
                    callback.onFailure(new ErrorResponse(-1, e.toString()));
                }
            }


        });
    }


    /**
     * Result of a successful session request; every field except crashReportUrl is fixed at
     * construction.
     */
    public static class SessionInitResponse {
        private final String sessionId;
        private final List<String> brokerAddresses;
        private final long serverTimestamp;
        private String crashReportUrl;

        public SessionInitResponse(String sessionId, List<String> brokerAddresses, long serverTimestamp) {
            this.sessionId = sessionId;
            // The list is copied here and again in getBrokerAddresses, so changing the caller's
            // list or a returned list never changes the stored addresses; a null list throws
            // NullPointerException.
            this.brokerAddresses = new ArrayList<>(brokerAddresses);
            this.serverTimestamp = serverTimestamp;
        }

        public String getSessionId() {
            return sessionId;
        }

        public List<String> getBrokerAddresses() {
            return new ArrayList<>(brokerAddresses);
        }

        public long getServerTimestamp() {
            return serverTimestamp;
        }

        @Nullable
        public String getCrashReportUrl() {
            return crashReportUrl;
        }

        /**
         * Called by the response parser only when crash_report_url is present in the body.
         */
        public void setCrashReportUrl(String crashReportUrl) {
            this.crashReportUrl = crashReportUrl;
        }

        @NonNull
        @Override
        public String toString() {
            return "SessionInitResponse{" +
                    "sessionId='" + sessionId + '\'' +
                    ", brokerAddresses=" + brokerAddresses +
                    ", serverTimestamp=" + serverTimestamp +
                    ", crashReportUrl='" + crashReportUrl + '\'' +
                    '}';
        }
    }

    /**
     * Input for initializeSession: immutable values that go into the POST body under snake_case
     * keys.
     */
    public static class SessionInitRequest {
        private final String installationLong;
        private final long installationTime;
        private final String app;

        private final int appVerCode;

        private final String appVerName;

        public SessionInitRequest(String installationLong, long installationTime, String app, int appVerCode, String appVerName) {
            this.installationLong = installationLong;
            this.installationTime = installationTime;
            this.app = app;
            this.appVerCode = appVerCode;
            this.appVerName = appVerName;
        }

        public String getInstallationLong() {
            return installationLong;
        }

        public long getInstallationTime() {
            return installationTime;
        }

        public String getApp() {
            return app;
        }

        public int getAppVerCode() {
            return appVerCode;
        }

        public String getAppVerName() {
            return appVerName;
        }

        @Override
        public String toString() {
            return "SessionInitRequest{" +
                    "installationLong='" + installationLong + '\'' +
                    ", installationTime=" + installationTime +
                    ", app='" + app + '\'' +
                    ", appVerCode=" + appVerCode +
                    ", appVerName='" + appVerName + '\'' +
                    '}';
        }
    }
}
