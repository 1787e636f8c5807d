/*
 * Sends a name and an identity number, together with the installation, app and channel ids read
 * from settings, as a JSON POST to a fixed HTTPS endpoint, and reports the outcome through
 * RidVerificationCallback. Results arrive in the HTTP response listener rather than as a return
 * value. A body with a non-null "valid" field goes to onSuccess with that boolean. A missing or
 * null field, an unparsable body or a malformed URL goes to onFailure with a code from the nested
 * Error enum.
 */
package com.talrator.mysdk.core.login.rid;

import com.talrator.mysdk.core.net.HttpCaller;
import com.talrator.mysdk.core.net.HttpResponse;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifier for the MyRid
 */
public class MyRidVerifier implements RidVerifier {

    @Override
    public void verify(String rin, String name, final RidVerificationCallback callback) {
        final String json = buildVerificationJson(rin, name);
        try {
            // The URL constructor can throw MalformedURLException before any request is made,
            // which leads to the INVALID_URL failure below.
            new HttpCaller.Builder(new URL("https://verification.vendor.example/v1/verify"))
                    .withRequestMethod(HttpCaller.RequestMethod.POST)
                    .withJSON(json)
                    .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                        @Override
                        public void onHttpResponse(HttpResponse httpResponse) {
                            try {
                                final JSONObject res = new JSONObject(httpResponse.getResponseBody());
                                // isNull is true both when the key is absent and when it holds
                                // JSON null, so either case is reported as an invalid response
                                // together with the raw body.
                                if (res.isNull("valid")) {
                                    callback.onFailure(Error.INVALID_RESPONSE_JSON.getCode(),
                                            "Invalid verification response JSON received: " +
                                                    httpResponse.getResponseBody() +
                                                    " Error message: " + httpResponse.getMessage());
                                } else {
                                    // getBoolean accepts true/false or the strings "true"/"false";
                                    // any other value throws JSONException and reaches the catch
                                    // below.
                                    callback.onSuccess(res.getBoolean("valid"));
                                }
                            } catch (JSONException e) {
                                callback.onFailure(Error.INVALID_RESPONSE_JSON.getCode(), Error.INVALID_RESPONSE_JSON.getMsg());
                            }
                        }
                    })
                    .build()
                    .makeRequest();
        } catch (MalformedURLException e) {
            callback.onFailure(Error.INVALID_URL.getCode(), Error.INVALID_URL.getMsg());
        }
    }

    /**
     * Each append closes the previous value's quote before opening the next key, giving the shape
     * {"installation_long": "…", "game":"…", "channel": "…", "rin": "…", "name": "…"}; the
     * segments must stay in this order for the quotes to pair up.
     */
    private String buildVerificationJson(final String rin, final String name) {
        final StringBuilder sb = new StringBuilder("{");

        sb.append("\"installation_long\": \"").append(Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), String.valueOf(Config.INSTALLATION_ID.defValue())));
        sb.append("\", \"game\":\"").append(Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), String.valueOf(Config.APP_ID.defValue())));
        sb.append("\", \"channel\": \"").append(Settings.INSTANCE.getPrefs().getString(Config.CHANNEL_ID.key(), String.valueOf(Config.CHANNEL_ID.defValue())));
        // user input is quoted and escaped so it cannot break the JSON structure
        sb.append("\", \"rin\": ").append(JSONObject.quote(rin));
        sb.append(", \"name\": ").append(JSONObject.quote(name));
        sb.append("}");

        return sb.toString();
    }

    /**
     * The int code is what onFailure receives as its reason: 1 for a bad response and 2 for a bad
     * URL.
     */
    public enum Error {
        INVALID_RESPONSE_JSON(1, "Response JSON was invalid"),
        INVALID_URL(2, "Verification URL was invalid");

        private final int code;
        private final String msg;

        Error(final int code, final String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
