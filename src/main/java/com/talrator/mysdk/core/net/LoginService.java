package com.talrator.mysdk.core.net;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginErrorCode;
import com.talrator.mysdk.core.login.ServerLoginResult;
import com.talrator.mysdk.core.net.mqtt.DefaultMQTTService;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MessageReceivedListener;
import com.talrator.mysdk.core.net.mqtt.SubscriptionToken;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.CancelableRunnable;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles login authentication verification. Vendor specific login data must be passed to this service in order to obtain
 * the verification data.
 */
public enum LoginService {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(LoginService.class);

    /**
     * Scheduled only after the subscription succeeds, so time spent subscribing does not count
     * toward these 10 000 ms.
     */
    private static final int SUBSCRIPTION_TIMEOUT_MS = 10 * 1000;

    /**
     * Main-Looper Handler that runs the delayed timeout task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set at the end of initialize; while it is false, getOrVerifyToken fails straight away with
     * AUTHENTICATION_FAILED.
     */
    private boolean initialized = false;

    private String sessionId;
    private MQTTService mqttService;

    /**
     * The same id fills the player topic, so replies are addressed per client: id abc gives the
     * topic players/abc.
     */
    private String clientId; // Random ID generated for an MQTT client


    /**
     * Initializes a new {@link LoginService}.
     *
     * @param context              {@link Context} from which this {@link LoginService} is called from
     * @param sessionId            ID of the session that this login is associated with
     * @param serverAddresses      list of addresses of MQTT servers on which the login server is running
     */
    public void initialize(final Context context, final String sessionId, final List<String> serverAddresses) {

        this.sessionId = sessionId;
        final List<String> serverURIs = new ArrayList<String>();
        for (final String address : serverAddresses) {
            serverURIs.add("tcp://" + address);
        }

        // A new id is made on each initialize call, so a second call gives a new player topic and
        // a new MQTTService.
        clientId = UUID.randomUUID().toString();
        logger.i("MySDK_Login", "LoginService initialize, generated MQTT client id:"+ clientId);

        mqttService = new DefaultMQTTService(context, serverURIs, clientId);
        initialized = true;
    }

    /**
     * Shuts down the MQTT service used by this {@link LoginService}.
     */
    public void shutdownService() {
        mqttService.shutdown();
    }

    /**
     * Get/verify token.
     *
     * <p>
     * Subscribes to the player topic, publishes the vendor login data of the given {@link LoginData}
     * and passes the verification result to the callback. Fails with a timeout if no matching
     * response arrives in time.
     *
     * @param loginData  vendor login data to be verified
     * @param callback   receives the {@link ServerLoginResult} on success, and the {@link ErrorResponse} on
     *                   failure
     */
    public void getOrVerifyToken(final LoginData loginData, final Callback<ServerLoginResult, ErrorResponse> callback) {

        // Fails synchronously, before any MQTT work is done.
        if(!initialized) {
            logger.e("MySDK_Login", "LoginService, not initialized");
            callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(),
                    "vendor_login failed: LoginService has not been initialized!"));
            return;
        }

        final String topicPlayerStr = String.format(Topic.PLAYER.getName(), clientId);
        // Dashes are stripped, leaving 32 hex characters. Replies on the player topic are tied to
        // this call only by this id, so concurrent logins on one client ignore each other's
        // replies.
        final String requestId = UUID.randomUUID().toString().replace("-","");
        // Lets the timeout task, which is created before the token exists, reach the token that
        // the subscribe onResponse sets later.
        final Wrapper<SubscriptionToken> tokenWrapper = new SubscriptionTokenWrapper();

        // Built before subscribing so that every callback path can cancel it; it is only scheduled
        // in the subscribe onResponse.
        final CancelableRunnable timeoutRunnable = new CancelableRunnable(new Runnable() {

            @Override
            public void run() {

                // On timeout, the unsubscribe and the TIMED_OUT failure are handed to
                // ForegroundActivityExecutor as a Task instead of running directly on the Handler.
                ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                    @Override
                    public void execute(Activity activity) {
                        if(tokenWrapper.get() != null) {
                            tokenWrapper.get().unsubscribe();
                        }
                        callback.onFailure(new ErrorResponse(LoginErrorCode.TIMED_OUT.getErrCode(),"Timed out"));
                    }
                });

            }
        });

        mqttService.subscribe(topicPlayerStr, new MessageReceivedListener() {
            @Override
            public void onMessageReceived(SubscriptionToken subscriptionToken, String message) {

                logger.i("MySDK_Login", "Received message " + message);

                // request_id and payload are read before the match check, so every message on the
                // topic needs both keys; a missing key goes to the JSONException branch and fails
                // this call.
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String responseRequestId = jsonObject.getString("request_id");
                    JSONObject jsonPayload = jsonObject.getJSONObject("payload");
                    // Replies with other request ids are logged and dropped, and the subscription
                    // and the pending timeout stay in place.
                    if(responseRequestId.equals(requestId)) {

                        // Cancelled before either branch so that the timeout task does not report
                        // a second result.
                        timeoutRunnable.cancel();

                        // optString does not throw, so a missing event_type simply fails to match
                        // and the reply is treated as a normal result.
                        if ("error".equals(jsonObject.optString("event_type"))) {

                            // parseErrorJSON needs kind, event_type and a payload.detail string
                            // holding JSON; if one is missing, the catch below reports
                            // AUTHENTICATION_FAILED instead of -1.
                            BackendEvent<ErrorEventPayload> backendEvent = parseErrorJSON(jsonObject);

                            logger.e("MySDK_Billing", "Error json received: " + backendEvent.toString());

                            subscriptionToken.unsubscribe();
                            callback.onFailure(new ErrorResponse(-1, backendEvent.toString()));

                        } else {

                            // The subscription is dropped before success is checked, so both
                            // outcomes end it.
                            subscriptionToken.unsubscribe();
                            // On success, talrator_player_id, vendor_params and verification_data
                            // with kid, payload and signature are all required; a missing one
                            // throws to the catch.
                            if(jsonPayload.getBoolean("success")) {
                                String talratorPlayerId = jsonPayload.getString("talrator_player_id");
                                JSONObject vendorParams = jsonPayload.getJSONObject("vendor_params");
                                JSONObject verificationDataJson = jsonPayload.getJSONObject("verification_data");
                                String kid = verificationDataJson.getString("kid");
                                String payload = verificationDataJson.getString("payload");
                                String signature = verificationDataJson.getString("signature");

                                Verification verification = new Verification(kid, payload, signature);
                                ServerLoginResult responseData = new ServerLoginResult(talratorPlayerId, vendorParams, verification);
                                callback.onResponse(responseData);
                            } else {
                                logger.e("MySDK_Login", "Json response is not successful");
                                callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(),"Json response is not successful"));
                            }
                        }
                    } else {
                        logger.e("MySDK_Login", "requestId in response json is not same as requestId in request json");
                    }
                } catch (JSONException e) {
                    logger.e("MySDK_Login", "vendor_login failed:"+e.toString());
                    timeoutRunnable.cancel();
                    callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(),"vendor_login failed to parse response JSON: " + e.toString()));
                }
            }
        }, new Callback<SubscriptionToken, ErrorResponse>() {
            @Override
            public void onResponse(final SubscriptionToken subscriptionToken) {
                logger.i("MySDK_Login", "Subscribed to topic successfully: " + topicPlayerStr);
                tokenWrapper.set(subscriptionToken);
                // Scheduled only after the token is stored, so the timeout task always finds a
                // token to unsubscribe.
                handler.postDelayed(timeoutRunnable, SUBSCRIPTION_TIMEOUT_MS);

                // When log-in request is subscribed, publish log-in data in vendor_login topic
                JSONObject loginDataPayload = loginData.getVendorPayloadJson();
                String vendorName = loginData.getVendorName();
                try {
                    // Concatenating the default with an empty string turns a non-string default
                    // value into its string form.
                    String installationLong = Settings.INSTANCE
                            .getPrefs()
                            .getString(Config.INSTALLATION_ID.key(), Config.INSTALLATION_ID.defValue() + "");
                    // request_id carries the same requestId that the message listener compares
                    // replies against.
                    JSONObject jsonToSend = new JSONObject()
                            .put("vendor", vendorName)
                            .put("vendor_payload",loginDataPayload)
                            .put("request_id", requestId)
                            .put("installation_long",installationLong);

                    // A publish failure cancels the timeout, unsubscribes and passes the MQTT
                    // error through unchanged.
                    mqttService.publish(Topic.VENDOR_LOGIN.getName(), jsonToSend.toString(), new Callback<Void, ErrorResponse>() {
                        @Override
                        public void onResponse(Void data) {
                            logger.i("MySDK_Login","vendor_login: publish successfully");
                        }

                        @Override
                        public void onFailure(ErrorResponse reason) {
                            logger.e("MySDK_Login", "vendor_login failed:" + reason.toString());
                            timeoutRunnable.cancel();
                            subscriptionToken.unsubscribe();
                            callback.onFailure(reason);
                        }
                    });

                } catch (JSONException e) {
                    subscriptionToken.unsubscribe();
                    logger.e("MySDK_Login",e.toString());
                    timeoutRunnable.cancel();
                    callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(),"Failed to create login verification request json: " + e.toString()));
                }
            }

            @Override
            public void onFailure(final ErrorResponse reason) {
                // The subscription failed, so no token exists to unsubscribe, and the MQTT error
                // is passed through unchanged.
                logger.e("MySDK_Login", "vendor_login failed:" + reason.toString());
                timeoutRunnable.cancel();
                callback.onFailure(reason);
            }
        });
    }

    @NonNull
    private BackendEvent<ErrorEventPayload> parseErrorJSON(JSONObject jsonObject) throws JSONException {
        JSONObject jsonPayload = jsonObject.getJSONObject("payload");
        // detail is a string whose content is itself JSON, so it is parsed a second time; a detail
        // that is not JSON throws JSONException.
        JSONObject detailPayload = new JSONObject(jsonPayload.getString("detail"));
        ErrorEventPayload errorEventPayload = new ErrorEventPayload(detailPayload);
        return new BackendEvent<ErrorEventPayload>(jsonObject.getString("kind"),jsonObject.getString("request_id"),jsonObject.getString("event_type"), errorEventPayload);
    }

    /**
     * Mutable holder that lets the anonymous callbacks share the subscription token.
     *
     * @param <T> the type of the held value
     */
    private interface Wrapper<T> {
        T get();

        void set(T t);
    }

    /**
     * A plain field with no synchronization; it is written in the subscribe callback and read in
     * the timeout task.
     */
    private static class SubscriptionTokenWrapper implements Wrapper<SubscriptionToken> {
        private SubscriptionToken token = null;

        @Override
        public SubscriptionToken get() {
            return token;
        }

        @Override
        public void set(SubscriptionToken t) {
            token = t;
        }
    }

    /**
     * PLAYER is a format pattern filled with the client id; VENDOR_LOGIN is used as it stands when
     * publishing.
     */
    private enum Topic {
        VENDOR_LOGIN("vendor_login"),
        PLAYER("players/%s");

        private final String name;

        Topic(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
