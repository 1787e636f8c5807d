/*
 * Reads the target location, the app and channel ids and the game's version from the SDK settings,
 * posts them as JSON to the update-check address for that location, and turns the answer into a
 * callback. Only a 200 answer whose update_available is true reaches onSuccess with a new
 * UpdateData. Every other outcome goes to onFailure, the code telling a server that says no update
 * apart from failed requests and unreadable answers.
 */
package com.talrator.mysdk.core.features.update;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.HttpCaller;
import com.talrator.mysdk.core.net.HttpResponse;
import com.talrator.mysdk.core.net.TalraTorService;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.settings.TargetLocation;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether a newer version of the game is out.
 */
public enum UpdateManager {
    INSTANCE;

    private static final Logger log = Logger.getLogger(UpdateManager.class);

    /**
     * Applied to both the connect and the read timeout of the check.
     */
    private static final int REQUEST_TIMEOUT = 5000;
    /**
     * Failure code when the check worked but no newer version exists. Other failures give the HTTP
     * status (0 when the server gave no answer) or -1.
     */
    private static final int ERROR_NO_UPDATE = 1;

    /**
     * The callback runs on the main looper.
     */
    public void checkForUpdate(final UpdateCheckCallback callback) {
        SharedPreferences prefs = Settings.INSTANCE.getPrefs();
        // The stored location name picks the server; the default is turned into a String with + ""
        // so the String getter can take it.
        String targetLocationString = prefs.getString(Config.TARGET_LOCATION.key(), Config.TARGET_LOCATION.defValue() + "");
        try {
            URL url = new URL(TalraTorService.getUrl(TargetLocation.forName(targetLocationString), TalraTorService.ApiUrl.UPDATE_CHECK));
            // The version code default is cast to Integer, so Config.GAME_VERSION_CODE.defValue()
            // must hold an Integer or this throws ClassCastException.
            JSONObject json = new JSONObject()
                    .put("app_id", prefs.getString(Config.APP_ID.key(), Config.APP_ID.defValue() + ""))
                    .put("channel_id", prefs.getString(Config.CHANNEL_ID.key(), Config.CHANNEL_ID.defValue() + ""))
                    .put("version_code", prefs.getInt(Config.GAME_VERSION_CODE.key(), (Integer) Config.GAME_VERSION_CODE.defValue()))
                    .put("version_name", prefs.getString(Config.GAME_VERSION_NAME.key(), Config.GAME_VERSION_NAME.defValue() + ""));
            log.i("MySDK_Common", "Sending update check json: " + json);

            new HttpCaller.Builder(url)
                    .withRequestMethod(HttpCaller.RequestMethod.POST)
                    .withConnectTimeout(REQUEST_TIMEOUT)
                    .withReadTimeout(REQUEST_TIMEOUT)
                    .withJSON(json.toString())
                    .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                        @Override
                        public void onHttpResponse(HttpResponse response) {
                            // Any status but 200 is passed on as the failure code; String.valueOf
                            // turns a null message into "null" so the NonNull message holds.
                            if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                                callback.onFailure(response.getStatusCode(), String.valueOf(response.getMessage()));
                                return;
                            }
                            try {
                                JSONObject result = new JSONObject(response.getResponseBody());
                                log.i("MySDK_Common", "Received update check json: " + result);
                                // getBoolean throws when update_available is missing, so such an
                                // answer ends at code -1, not at ERROR_NO_UPDATE.
                                if (result.getBoolean("update_available")) {
                                    // An offered update must also carry version_code, version_name
                                    // and url; if any is missing, the check fails with code -1.
                                    callback.onSuccess(new UpdateData(result.getInt("version_code"),
                                            result.getString("version_name"), result.getString("url")));
                                } else {
                                    callback.onFailure(ERROR_NO_UPDATE, "No update available");
                                }
                            } catch (JSONException e) {
                                callback.onFailure(-1, e.toString());
                            }
                        }
                    })
                    .build()
                    .makeRequest();
        } catch (MalformedURLException | JSONException e) {
            // Reached when the address from TalraTorService is malformed or the JSON cannot be
            // built; here the callback is called directly inside checkForUpdate, on the caller's
            // thread.
            callback.onFailure(-1, e.toString());
        }
    }

    /**
     * Each path in the response listener and in the catch ends in exactly one call of one of these
     * methods.
     */
    public interface UpdateCheckCallback {
        void onSuccess(@NonNull UpdateData updateData);

        void onFailure(int errorCode, @NonNull String message);
    }
}
