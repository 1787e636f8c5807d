/*
 * Posts the app id and the text as JSON to the word-validation address for the stored target
 * location, then maps the HTTP outcome onto a WordValidationResult.ResultCode and hands the result
 * to the callback. A 200 answer is read for its word and valid fields. Status 0 gives
 * CONNECTION_ERROR, any other status SERVER_ERROR, an unreadable 200 body INVALID_RESPONSE, and
 * failing to build the address or JSON CONNECTION_ERROR as well.
 */
package com.talrator.mysdk.core.features.wordsapi;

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
 * Asks the server whether a text the player entered is allowed. The callback runs on the main
 * looper.
 */
public class WordValidatorImpl {

    private static final Logger log = Logger.getLogger(WordValidatorImpl.class);

    /**
     * Applied to both the connect and the read timeout of the request.
     */
    private static final int REQUEST_TIMEOUT = 5000;

    public void validateWord(final String text, final WordValidationCallback callback) {
        // Both settings are read again on every call, so a change to them applies from the next
        // validation.
        String appId = Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), Config.APP_ID.defValue() + "");
        String targetLocationString = Settings.INSTANCE.getPrefs().getString(Config.TARGET_LOCATION.key(), Config.TARGET_LOCATION.defValue() + "");
        try {
            URL url = new URL(TalraTorService.getUrl(TargetLocation.forName(targetLocationString), TalraTorService.ApiUrl.WORD_VALIDATION));
            JSONObject json = new JSONObject()
                    .put("app_id", appId)
                    .put("word", text);
            log.i("MySDK_Common", "Sending word validation json: " + json);

            new HttpCaller.Builder(url)
                    .withRequestMethod(HttpCaller.RequestMethod.POST)
                    .withConnectTimeout(REQUEST_TIMEOUT)
                    .withReadTimeout(REQUEST_TIMEOUT)
                    .withJSON(json.toString())
                    .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                        @Override
                        public void onHttpResponse(HttpResponse response) {
                            WordValidationResult result;
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                // A body that is not a JSON object, or that lacks word or valid,
                                // throws JSONException and becomes INVALID_RESPONSE.
                                try {
                                    JSONObject resultJSON = new JSONObject(response.getResponseBody());
                                    // On success the result carries the word the server echoes
                                    // back, not the text sent; every error path carries the text
                                    // sent.
                                    result = new WordValidationResult(resultJSON.getString("word"),
                                            resultJSON.getBoolean("valid") ? WordValidationResult.ResultCode.VALID : WordValidationResult.ResultCode.NOT_VALID);
                                } catch (JSONException e) {
                                    log.e("MySDK_Common", "Failed to read word validation response: " + e);
                                    result = new WordValidationResult(text, WordValidationResult.ResultCode.INVALID_RESPONSE);
                                }
                            } else if (response.getStatusCode() == 0) {
                                // Status 0: the server gave no answer at all.
                                log.e("MySDK_Common", "Word validation failed, no connection: " + response.getMessage());
                                result = new WordValidationResult(text, WordValidationResult.ResultCode.CONNECTION_ERROR);
                            } else {
                                // Example: a 500 answer is logged with its message and becomes
                                // SERVER_ERROR.
                                log.e("MySDK_Common", "Word validation failed: " + response.getStatusCode() + " " + response.getMessage());
                                result = new WordValidationResult(text, WordValidationResult.ResultCode.SERVER_ERROR);
                            }
                            log.i("MySDK_Common", "Word validation result: " + result);
                            // Each branch above sets result, so every response leads to one
                            // callback call.
                            callback.onValidationResult(result);
                        }
                    })
                    .build()
                    .makeRequest();
        } catch (MalformedURLException | JSONException e) {
            // Here the callback is called directly inside validateWord, on the caller's thread,
            // with CONNECTION_ERROR although no request was sent.
            log.e("MySDK_Common", "Failed to validate word: " + e);
            callback.onValidationResult(new WordValidationResult(text, WordValidationResult.ResultCode.CONNECTION_ERROR));
        }
    }
}
