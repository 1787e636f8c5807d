/*
 * Client for a remote anti-addiction HTTP API that fetches settings, authenticates and initialises
 * sessions, posts events, syncs playtime, checks identity, refreshes or ends a session and reads
 * server time. Each public method builds a URL from baseUrl and an EndPoint path, then hands the
 * blocking HTTP call to the injected Executor, so the caller's thread is never used for network
 * work. Responses are parsed on the executor's thread and routed through notifyResult or
 * notifyError. These post to the injected Handler, so every ResponseCallback runs on the handler's
 * thread rather than the worker. Calls carrying a session id send it in an "x-session-id" request
 * header.
 */
package com.talrator.mysdk.core.antiaddiction.api;

import android.os.Handler;

import com.talrator.mysdk.core.antiaddiction.AntiAddictionSettingsParser;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.HttpCaller;
import com.talrator.mysdk.core.net.HttpResponse;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class TalraTorAntiAddictionApiService implements AntiAddictionApiService {

    /**
     * Shared by all instances; every message from this class is logged under the tag
     * "MySDK_AntiAddiction".
     */
    private final static Logger logger = Logger.getLogger(TalraTorAntiAddictionApiService.class);
    /**
     * Every request URL is this prefix plus an EndPoint path, and each path already begins with
     * "/", so the prefix must not end with a slash.
     */
    private final String baseUrl = "https://antiaddiction.example/api/v1";
    /**
     * Runs the body of each request method, including the blocking HTTP call and response parsing;
     * whether two requests can run at once depends on the executor supplied.
     */
    private final Executor executor;
    /**
     * Every result and error is posted here, so callbacks never run on the executor's worker
     * thread.
     */
    private final Handler handler;

    /**
     * Both arguments are stored as given and first used when a request method is called; a null
     * executor fails with a NullPointerException at the first request, and a null handler fails
     * when the first result or error is posted.
     */
    public TalraTorAntiAddictionApiService(Executor executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    /**
     * Relative API paths: "/usr/..." for the player-facing calls and "/dev/..." for the rest, with
     * the path text held in endPoint.
     */
    private enum EndPoint {

        AUTH("/usr/auth"),
        EVENT("/usr/event"),
        IDENTIFY("/usr/identify"),
        INIT("/usr/init"),
        REFRESH("/usr/refresh"),
        SETTINGS("/usr/settings"),
        SYNC("/usr/sync"),
        SERVER_TIME("/usr/server-time"),
        GO_OFFLINE("/usr/go-offline"),
        SET_RESTRICTIONS("/dev/restrictions"),
        SET_AGE("/dev/set-age");

        private final String endPoint;

        EndPoint(final String text) {
            this.endPoint = text;
        }

        public String get() {
            return endPoint;
        }

        /**
         * Returning the path instead of the constant name is what makes string concatenation work:
         * baseUrl + EndPoint.SETTINGS appends "/usr/settings", where the default toString would
         * have appended "SETTINGS".
         */
        @Override
        public String toString() {
            return endPoint;
        }
    }

    /**
     * Fetches the settings document, then enriches it with server time and holiday flag taken from
     * a response header rather than the body.
     */
    @Override
    public void requestSettings(final ResponseCallback<AntiAddictionSettings> callback) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only this constructor can throw MalformedURLException here, so the outer
                    // catch covers URL building alone.
                    URL url = new URL(baseUrl + EndPoint.SETTINGS);
                    new HttpCaller.Builder(url)
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    // Only status 200 counts as success; any other code, including
                                    // other 2xx codes, goes to onFailure with the status and the
                                    // response message.
                                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                        try {
                                            // A body that is not valid JSON, or one the parser
                                            // rejects with JSONException, is reported as
                                            // JSON_EXCEPTION and no settings are delivered.
                                            AntiAddictionSettings incoming = AntiAddictionSettingsParser.deserialize(new JSONObject(response.getResponseBody()));



                                            // Defaults used when the header is missing or
                                            // malformed: not a holiday, and server time 0.
                                            boolean incomingHolidayStatus = false;

                                            long serverTime = 0L;

                                            // Any header problem is caught and only logged, so the
                                            // settings are still delivered with whatever values
                                            // were read before the failure.
                                            try {

                                                // Header format: "<server time>;<holiday flag>"
                                                List<String> strings = response.getHeaderFields().get("X-Server-Time");

                                                // A missing header makes get return null, so
                                                // strings.get(0) throws and falls into the catch
                                                // below.
                                                String[] split = strings.get(0).split(";");

                                                // Example: a header "12345;1" yields serverTime
                                                // 12345 and holiday true. A header "12345" with no
                                                // semicolon sets serverTime to 12345 first, then
                                                // split[1] throws, so the holiday flag stays false
                                                // while the time is kept.
                                                serverTime = Long.parseLong(split[0]);
                                                String holidayStatus = split[1];
                                                // Only the exact text "1" means holiday; "0", "true"
                                                // or any other value gives false.
                                                incomingHolidayStatus = holidayStatus.equals("1");

                                                logger.i("MySDK_AntiAddiction", "Successfully got holiday status from x-server-time: "+ incomingHolidayStatus);

                                            }catch (Exception exception) {
                                                // Logged at error level, but the request still
                                                // proceeds to deliver a result.
                                                logger.e("MySDK_AntiAddiction", "Failed to read x-server-time: " + exception.toString());
                                            }

                                            // A new settings object is built because the parsed
                                            // one carries no header values; modified timestamp,
                                            // prompts and settings are copied over from the body.
                                            AntiAddictionSettings result = new AntiAddictionSettings(incoming.getModifiedTs(), incoming.getPrompts(), incoming.getSettings(), incomingHolidayStatus, serverTime);
                                            notifyResult(result, callback);
                                        } catch (JSONException e) {
                                            notifyError(AntiAddictionApiError.JSON_EXCEPTION.getErrCode(),
                                                    "Invalid JSON: " + e.getMessage(), callback);
                                        }
                                    } else {
                                        // Non-200 responses report the HTTP status as the error
                                        // code, so callers see codes such as 404 next to the
                                        // negative-style API error codes.
                                        notifyError(response.getStatusCode(), response.getMessage(), callback);
                                    }
                                }
                            }).build().makeRequest();
                } catch (MalformedURLException e) {
                    // Reported through the handler like any other failure, so the callback still
                    // runs on the handler's thread.
                    notifyError(AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode(),
                            "Invalid URL: " + e, callback);
                }
            }
        });
    }

    /**
     * POST Anti Addiction event.
     *
     * @param sessionId Talrator session id
     * @param event     Event to POST
     * @param callback  Response callback with the sent {@link Event}
     */
    @Override
    public void sendEvent(final String sessionId, final Event event, final ResponseCallback<Event> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(baseUrl + EndPoint.EVENT);
                    // The body has three fields: the event's type string under "event", its
                    // timestamp under "ts" and its body under "body". A JSONException while
                    // building it is caught at the end of run().
                    String json = new JSONObject()
                            .put("event", event.getEvent().getType())
                            .put("ts", event.getTimestamp())
                            .put("body", event.getBody())
                            .toString();

                    HashMap<String, String> headerProperties = new HashMap<>();
                    // The session id travels only in this header, never in the JSON body.
                    headerProperties.put("x-session-id", sessionId);

                    new HttpCaller.Builder(url)
                            .withRequestMethod(HttpCaller.RequestMethod.POST)
                            .withJSON(json)
                            .withRequestProperties(headerProperties)
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                        // No response body is read; on 200 the callback receives
                                        // the same Event object that was sent.
                                        notifyResult(event, callback);
                                    } else {
                                        notifyError(response.getStatusCode(), response.getMessage(), callback);
                                    }
                                }
                            }).build().makeRequest();
                } catch (MalformedURLException e) {
                    // Both catches fire before any request is made, so a bad URL or unbuildable
                    // body never reaches the network.
                    notifyError(AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode(),
                            "Invalid URL: " + e, callback);
                } catch (JSONException e) {
                    notifyError(AntiAddictionApiError.JSON_EXCEPTION.getErrCode(),
                            "Invalid JSON: " + e.getMessage(), callback);
                }
            }
        });
    }

    /**
     * POST Session authentication request with {@link SessionAuth} data.
     *
     * @param sessionAuth SessionAuth data for authentication.
     * @param callback    Response callback with {@link PlayerDataResponse}.
     */
    @Override
    public void authenticateSession(final SessionAuth sessionAuth, final ResponseCallback<PlayerDataResponse> callback) {
        // Posts provider plus a nested params object and, on success, turns the response into a
        // PlayerDataResponse that also carries server time from the header.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(baseUrl + EndPoint.AUTH);

                    // Example shape: {"provider": ..., "params": {"player_id": ..., "app": ...,
                    // "pw": ...}}, with the three params read from sessionAuth.getParams().
                    String jsonBody = new JSONObject()
                            .put("provider", sessionAuth.getProvider())
                            .put("params",
                                    new JSONObject()
                                            .put("player_id", sessionAuth.getParams().getPlayerId())
                                            .put("app", sessionAuth.getParams().getApp())
                                            .put("pw", sessionAuth.getParams().getPw()))
                            .toString();

                    // Only the target URL is logged; the body, which includes the pw field, is
                    // not.
                    logger.i("MySDK_AntiAddiction", "sending to " + "'" + url + "'");

                    new HttpCaller.Builder(url)
                            .withJSON(jsonBody)
                            .withRequestMethod(HttpCaller.RequestMethod.POST)
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    try {
                                        // The status is checked before any parsing, so an error
                                        // response body is never read as player data.
                                        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                                            notifyError(response.getStatusCode(), response.getMessage(), callback);
                                        } else {

                                            // Stays 0 when the header cannot be read; the response
                                            // is still parsed and may still be delivered.
                                            long serverTime = 0L;

                                            try {

                                                List<String> strings = response.getHeaderFields().get("X-Server-Time");

                                                String[] split = strings.get(0).split(";");

                                                // Only the time part before ";" is used here; any
                                                // holiday flag after it is ignored in this call.
                                                serverTime= Long.parseLong(split[0]);

                                            }catch (Exception exception) {
                                                // Header failures are logged as non-critical because
                                                // parsing continues with serverTime 0.
                                                logger.e("MySDK_AntiAddiction", "non-critical exception: " + exception.toString());
                                            }

                                            // If talrator_player_id is missing or the body is not
                                            // JSON, the JSONException is caught below and reported
                                            // as JSON_EXCEPTION.
                                            PlayerDataResponse playerDataResponse = parsePlayerDataResponseJson(response.getResponseBody(), serverTime);

                                            // The result is delivered only when both ids are
                                            // non-null; the callback is not called at all in any
                                            // other case.
                                            if (playerDataResponse.getTalratorPlayerId() != null && playerDataResponse.getTalratorSessionId() != null) {
                                                notifyResult(playerDataResponse, callback);
                                            }

                                        }
                                    } catch (JSONException e) {
                                        // This catch handles parsing of the response; the catch at
                                        // the end of run() handles building the request body, so
                                        // both stages report JSON_EXCEPTION.
                                        notifyError(AntiAddictionApiError.JSON_EXCEPTION.getErrCode(),
                                                "Invalid JSON: " + e.getMessage(), callback);
                                    }
                                }
                            }).build().makeRequest();
                } catch (MalformedURLException e) {
                    notifyError(AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode(),
                            "Invalid URL: " + e, callback);
                } catch (JSONException e) {
                    notifyError(AntiAddictionApiError.JSON_EXCEPTION.getErrCode(),
                            "Invalid JSON: " + e.getMessage(), callback);
                }
            }
        });
    }

    @Override
    public void initSession(final String sessionId, final ResponseCallback<SessionInitResponse> callback) {
        // Posts with no body, only the session header, and treats any 200 as a successful
        // initialisation.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(baseUrl + EndPoint.INIT);
                    HashMap<String, String> headerProperties = new HashMap<>();
                    headerProperties.put("x-session-id", sessionId);

                    new HttpCaller.Builder(url)
                            .withRequestProperties(headerProperties)
                            .withRequestMethod(HttpCaller.RequestMethod.POST)
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                        // The response body is not read; SessionInitResponse is
                                        // created without any server data.
                                        notifyResult(new SessionInitResponse(), callback);
                                    } else {
                                        notifyError(response.getStatusCode(), response.getMessage(), callback);
                                    }
                                }
                            }).build().makeRequest();
                } catch (MalformedURLException e) {
                    notifyError(AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode(),
                            "Invalid URL: " + e, callback);
                }
            }
        });
    }

    @Override
    public void synchronizePlayTime(final String sessionId, final SyncRequest request, final ResponseCallback<SyncResponse> callback) {
        // Sends the client's remaining balance and playtime and receives the server's values for
        // both.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(baseUrl + EndPoint.SYNC);
                    // A JSONException while building the body is caught at the end of run() and
                    // reported before any request is made.
                    String jsonBody = new JSONObject()
                            .put("remaining_balance", request.getRemainingBalance())
                            .put("remaining_playtime", request.getRemainingPlaytime())
                            .toString();

                    HashMap<String, String> headerProperties = new HashMap<>();
                    headerProperties.put("x-session-id", sessionId);

                    new HttpCaller.Builder(url)
                            .withJSON(jsonBody)
                            .withRequestProperties(headerProperties)
                            .withRequestMethod(HttpCaller.RequestMethod.POST)
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                        try {
                                            JSONObject object = new JSONObject(response.getResponseBody());
                                            // The SyncResponse constructor takes
                                            // remaining_playtime first and remaining_balance
                                            // second, the reverse of the order the request body is
                                            // built in. Both fields are required, since getInt
                                            // throws JSONException when either is missing or not
                                            // numeric.
                                            SyncResponse syncResponse = new SyncResponse(
                                                    object.getInt("remaining_playtime"),
                                                    object.getInt("remaining_balance")
                                            );
                                            notifyResult(syncResponse, callback);
                                        } catch (JSONException e) {
                                            // A response parse failure here is reported with error
                                            // code -1 rather than the JSON_EXCEPTION code the
                                            // other methods use.
                                            notifyError(-1, "Invalid JSON: " + e.getMessage(), callback);
                                        }
                                    } else {
                                        notifyError(response.getStatusCode(), response.getMessage(), callback);
                                    }
                                }

                            }).build().makeRequest();
                } catch (MalformedURLException e) {
                    notifyError(AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode(),
                            "Invalid URL: " + e, callback);
                } catch (JSONException e) {
                    notifyError(AntiAddictionApiError.JSON_EXCEPTION.getErrCode(),
                            "Invalid JSON: " + e.getMessage(), callback);
                }
            }
        });
    }

    @Override
    public void requestRidCheck(final String sessionId, RidCheckRequest request, final ResponseCallback<PlayerDataResponse> callback) {
        // Submits name and rin for an identity check and returns updated player data in the same
        // form as authenticateSession.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(baseUrl + EndPoint.IDENTIFY);
                    // The body holds just two fields, "name" and "rin", from the request object.
                    String body = new JSONObject()
                            .put("name", request.getName())
                            .put("rin", request.getRin())
                            .toString();

                    HashMap<String, String> headerProperties = new HashMap<>();
                    headerProperties.put("x-session-id", sessionId);

                    new HttpCaller.Builder(url)
                            .withRequestProperties(headerProperties)
                            .withRequestMethod(HttpCaller.RequestMethod.POST)
                            .withJSON(body)
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    // Any non-200 status ends the call here with no header or body
                                    // parsing.
                                    if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                                        notifyError(response.getStatusCode(), response.getMessage(), callback);
                                    } else {

                                        // Same header handling as authenticateSession: only the
                                        // time before ";" is kept, and any failure leaves 0 and is
                                        // only logged.
                                        long serverTime = 0L;

                                        try {

                                            List<String> strings = response.getHeaderFields().get("X-Server-Time");

                                            String[] split = strings.get(0).split(";");

                                            serverTime= Long.parseLong(split[0]);

                                        }catch (Exception exception) {
                                            logger.e("MySDK_AntiAddiction", "non-critical exception: " + exception.toString());
                                        }

                                        try {

                                            // Unlike authenticateSession, the parsed result is
                                            // delivered without checking the player and session
                                            // ids.
                                            PlayerDataResponse  playerDataResponse = parsePlayerDataResponseJson(response.getResponseBody(), serverTime);

                                            notifyResult(playerDataResponse, callback);

                                        } catch (JSONException e) {
                                            notifyError(AntiAddictionApiError.JSON_EXCEPTION.getErrCode(),
                                                    "Invalid JSON: " + e.getMessage(), callback);
                                        }
                                    }
                                }
                            }).build().makeRequest();
                } catch (MalformedURLException e) {
                    notifyError(AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode(),
                            "Invalid URL: " + e, callback);
                } catch (JSONException e) {
                    notifyError(AntiAddictionApiError.JSON_EXCEPTION.getErrCode(),
                            "Invalid JSON: " + e.getMessage(), callback);
                }
            }
        });
    }

    @Override
    public void goOffline(final String sessionId, final ResponseCallback<GoOfflineResult> callback) {
        // Uses GET with only the session header; no body is sent or read.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(baseUrl + EndPoint.GO_OFFLINE);

                    HashMap<String, String> headerProperties = new HashMap<>();
                    headerProperties.put("x-session-id", sessionId);

                    new HttpCaller.Builder(url)
                            .withRequestMethod(HttpCaller.RequestMethod.GET)
                            .withRequestProperties(headerProperties)
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                        // Success is built locally with ResultCode.SUCCESS and the
                                        // message "Successful" whenever the status is 200,
                                        // whatever the body holds.
                                        notifyResult(new GoOfflineResult(GoOfflineResult.ResultCode.SUCCESS, "Successful"), callback);
                                    } else {
                                        notifyError(response.getStatusCode(), response.getMessage(), callback);
                                    }
                                }
                            }).build().makeRequest();

                } catch (MalformedURLException e) {
                    notifyError(AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode(),
                            "Invalid URL: " + e, callback);
                }
            }
        });
    }

    @Override
    public void refreshSession(final String sessionId, final ResponseCallback<SessionRefreshResponse> callback) {
        // GET with the session header; only the status code decides the outcome.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(baseUrl + EndPoint.REFRESH);

                    HashMap<String, String> headerProperties = new HashMap<>();
                    headerProperties.put("x-session-id", sessionId);

                    new HttpCaller.Builder(url)
                            .withRequestMethod(HttpCaller.RequestMethod.GET)
                            .withRequestProperties(headerProperties)
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                                        notifyError(response.getStatusCode(), response.getMessage(), callback);
                                    } else {
                                        // SessionRefreshResponse is created empty, so the server's
                                        // body is not used.
                                        notifyResult(new SessionRefreshResponse(), callback);
                                    }
                                }
                            }).build().makeRequest();
                } catch (MalformedURLException e) {
                    notifyError(AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode(),
                            "Invalid URL: " + e, callback);
                }
            }
        });
    }

    @Override
    public void requestServerTime(final ResponseCallback<ServerTimeResponse> callback) {
        // Needs no session; reads time, UTC time text and holiday flag from the JSON body, not
        // from the X-Server-Time header the other calls use.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(baseUrl + EndPoint.SERVER_TIME);
                    new HttpCaller.Builder(url)
                            .withRequestMethod(HttpCaller.RequestMethod.GET)
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                        try {
                                            JSONObject object = new JSONObject(response.getResponseBody());
                                            // "ts" is read as a string, so a numeric JSON value is
                                            // converted to its text form before the fraction is
                                            // removed.
                                            String ts = object.getString("ts");
                                            // Drop the fractional part of the timestamp
                                            ts = ts.substring(0, ts.indexOf('.'));
                                            // Example: ts "12345.678" is cut at the first '.' to
                                            // "12345" and parsed to 12345L; "server_time_utc" and
                                            // "is_holiday" are required, so getString or
                                            // getBoolean throws JSONException when either is
                                            // missing.
                                            ServerTimeResponse serverTimeResponse = new ServerTimeResponse(
                                                    Long.parseLong(ts),
                                                    object.getString("server_time_utc"),
                                                    object.getBoolean("is_holiday")
                                            );
                                            notifyResult(serverTimeResponse, callback);
                                        } catch (JSONException e) {
                                            notifyError(AntiAddictionApiError.JSON_EXCEPTION.getErrCode(),
                                                    "Invalid JSON: " + e.getMessage(), callback);
                                        }
                                    } else {
                                        notifyError(response.getStatusCode(), response.getMessage(), callback);
                                    }
                                }
                            }).build().makeRequest();
                } catch (MalformedURLException e) {
                    notifyError(AntiAddictionApiError.MALFORMED_URL_EXCEPTION.getErrCode(),
                            "Invalid URL: " + e, callback);
                }
            }
        });
    }


    /**
     * Shared by authenticateSession and requestRidCheck; throws JSONException on a malformed body,
     * a missing player id or incomplete restrictions, and each caller turns that into
     * JSON_EXCEPTION.
     */
    private PlayerDataResponse parsePlayerDataResponseJson(String responseBody, long serverTime) throws JSONException {
        // Convert the JSON string to a JSONObject
        JSONObject jsonObject = new JSONObject(responseBody);

        // Check if restrictions exist and are not null
        PlayerDataResponse.Restrictions restrictions = null;
        // Both a missing key and an explicit JSON null leave restrictions null, so callers must
        // allow for a PlayerDataResponse without restrictions.
        if (jsonObject.has("restrictions") && !jsonObject.isNull("restrictions")) {
            // Parse the restrictions object
            JSONObject restrictionsJson = jsonObject.getJSONObject("restrictions");
            // Once the object is present, both playtime and balance are required integers; if
            // either is missing, getInt throws and the whole parse fails.
            restrictions = new PlayerDataResponse.Restrictions(
                    restrictionsJson.getInt("playtime"),
                    restrictionsJson.getInt("balance")
            );
        }

        // talrator_player_id is required, so getString throws if it is missing. talrator_session_id
        // is optional. An age that is missing or JSON null becomes -1.
        return new PlayerDataResponse(
                jsonObject.optString("talrator_session_id"),
                jsonObject.getString("talrator_player_id"),
                jsonObject.isNull("age") ? -1 : jsonObject.getInt("age"),
                restrictions,
                serverTime);
    }

    /**
     * Posts a {@link Runnable} to the handler that passes the result to the specified {@link ResponseCallback}.
     */
    private <T> void notifyResult(final T result, final ResponseCallback<T> callback) {
        // Posting defers the callback until the handler's thread runs it, so it runs after the
        // executor task has moved on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread; an exception thrown by the callback is raised
                // there, not on the executor.
                callback.onResponse(result);
            }
        });
    }

    /**
     * Posts a {@link Runnable} to the handler that passes the error to the specified {@link ResponseCallback}.
     */
    private void notifyError(final int errCode, final String errMsg, final ResponseCallback<?> callback) {
        // Each request reaches the handler through either this method or notifyResult, so for a
        // given request onFailure and onResponse never both run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // errCode is either an HTTP status from the server or a code from
                // AntiAddictionApiError, and errMsg is the matching text.
                callback.onFailure(errCode, errMsg);
            }
        });
    }

}
