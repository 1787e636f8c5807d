/*
 * Answers MQTTService calls in-process without any network. Publish dispatches on the exact topic
 * string to a handler, while subscribe and unsubscribe only update two concurrent maps. Payment
 * initializations and their statuses live in two SharedPreferences files keyed by a generated
 * receipt id. Events and queries look up both records to build a payload, have VerifierImpl verify
 * it, and post the verified result 2000 ms later on the main looper to subscribers of
 * "players/<clientId>". The publish callback is answered before that reply arrives. Vendor login
 * verifies the given vendor_payload the same way and may copy a stored birthday to the player id.
 */
package com.talrator.mysdk.core.net.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.core.antiaddiction.api.OfflineAntiAddictionApiService;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.security.VerificationCallback;
import com.talrator.mysdk.core.security.VerifierImpl;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TestMQTTService implements MQTTService {

    private final static Logger logger = Logger.getLogger(TestMQTTService.class);

    /**
     * Receipt id to the raw init message JSON. Written by dealWithInit and read by
     * buildPaymentResultPayloadJSON.
     */
    private final SharedPreferences initializations;
    /**
     * Receipt id to a JSON object holding at least status_code. dealWithInit stores
     * {"status_code":0}, and dealWithEvent replaces it with the whole event plus status_code.
     */
    private final SharedPreferences statuses;
    /**
     * Holds birthdays keyed both by installation id and by player id; handleLocalAaUserLogin
     * copies from the first key to the second.
     */
    private final SharedPreferences localAaPrefs;

    /**
     * Concurrent maps and copy-on-write lists let sendMessageToTopic iterate on the main thread
     * while other threads subscribe or unsubscribe, without a ConcurrentModificationException.
     */
    private final Map<String, List<SubscriptionToken>> tokensForTopic = new ConcurrentHashMap<>();
    private final Map<SubscriptionToken, MessageReceivedListener> listenerForToken = new ConcurrentHashMap<>();

    /**
     * Forms the reply topic "players/<clientId>"; a caller must subscribe to exactly that topic to
     * get any reply.
     */
    private final String clientId;

    public TestMQTTService(Context context, String clientId) {
        this.statuses = context.getSharedPreferences("test_mqtt_service_statuses", Context.MODE_PRIVATE);
        this.initializations = context.getSharedPreferences("test_mqtt_service_initializations", Context.MODE_PRIVATE);
        localAaPrefs = context.getSharedPreferences(OfflineAntiAddictionApiService.PREFS_LOCAL_AA_USER, Context.MODE_PRIVATE);
        this.clientId = clientId;
    }

    @Override
    public void shutdown() {

    }

    @Override
    public void publish(String topic, String message, final Callback<Void, ErrorResponse> callback) {
        logger.i("MySDK_Common","Publishing message\n" + message + "\nto topic\n" + topic );
        // Any topic not listed fails at once through callback with code -1. There is no wildcard
        // matching.
        switch(topic){
            case "events/tx":
                logger.i("MySDK_Common","Billing event get");
                dealWithEvent(message, callback);
                break;
            case "payment/v1/query":
                logger.i("MySDK_Common","Billing result check get");
                dealWithOpenPaymentCheck(message, callback);
                break;
            case "initialize_payment":
                logger.i("MySDK_Common","Billing initialization get");
                dealWithInit(message, callback);
                break;
            case "vendor_login":
                dealWithVendorLogin(message, callback);
                break;
            case "events/payment/test":
                dealWithPaymentEvent(message, callback);
                break;
            default:
                logger.e("MySDK_Common","Unknown topic: " + topic);
                callback.onFailure(new ErrorResponse( -1, "Unknown topic: " + topic));
                break;
        }
    }

    private void dealWithPaymentEvent(String message, final Callback<Void, ErrorResponse> callback) {
        try {
            final JSONObject jsonObj = new JSONObject(message);
            // The receipt id arrives under "receipt". Unlike dealWithEvent, no status is written
            // first, so the payload carries whatever status is already stored for that receipt.
            JSONObject jsonPayload = buildPaymentResultPayloadJSON(jsonObj.getString("receipt"));
            if(jsonPayload == null){
                logger.e("MySDK_Common", "No open payment found for receipt id " + jsonObj.getString("receipt") + "\nJSON: " + message);
                // When no stored record matches, only a log line is written and callback is
                // not called.
                return;
            }
            VerifierImpl verifier = new VerifierImpl();
            verifier.verify(jsonPayload, new VerificationCallback() {
                @Override
                public void onVerified(Verification verification) {
                    try {
                        final JSONObject toSend = buildPaymentResultJSON(verification);
                        toSend.put("event_type", "payment-confirmation");
                        // The reply is posted 2000 ms later on the main looper, while
                        // callback fires immediately. If nothing has subscribed to
                        // "players/<clientId>" by then, sendMessageToTopic delivers nothing.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessageToTopic("players/" + clientId, toSend.toString());
                            }
                        }, 2000);
                        callback.onResponse(null);
                    } catch (JSONException e){
                        logger.e("MySDK_Billing","Failed to deal with payment event: " + e.toString());
                        callback.onFailure(new ErrorResponse(-1, "Failed to deal with payment event: " + e.toString()));
                    }
                }

                @Override
                public void onVerificationFailed(String message) {
                    logger.e("MySDK_Billing","Failed to deal with payment event. Test payment verfication failed. " + message);
                    callback.onFailure(new ErrorResponse(-1, "Failed to deal with payment event: " + message));
                }
            });
        } catch (JSONException e){
            logger.e("MySDK_Billing","Failed to deal with payment event: " + e.toString());
            callback.onFailure(new ErrorResponse( -1, "Failed to deal with payment event: " + e.toString()));
        }
    }

    @Override
    public void subscribe(String topic, MessageReceivedListener listener, final Callback<SubscriptionToken, ErrorResponse> callback) {
        logger.i("MySDK_Common","Subscribing to topic: " + topic );
        // A new token is created on every call, even for the same topic and listener, so
        // duplicates each receive every message. The callback fires synchronously.
        SubscriptionToken token = new SubscriptionToken(this,topic);
        if(!tokensForTopic.containsKey(topic)){
            tokensForTopic.put(topic, new CopyOnWriteArrayList<SubscriptionToken>());
        }
        tokensForTopic.get(topic).add(token);
        listenerForToken.put(token,listener);
        callback.onResponse(token);
    }

    @Override
    public void unsubscribe(SubscriptionToken token) {
        logger.i("MySDK_Common","Unsubscribing from topic: " + token.getTopic() );
        // Removing an absent token does nothing. The topic's list stays in the map even once it is
        // empty.
        listenerForToken.remove(token);
        if(tokensForTopic.containsKey(token.getTopic())){
            tokensForTopic.get(token.getTopic()).remove(token);
        }
    }

    private void sendMessageToTopic(String topic, String message){
        logger.i("MySDK_Common","Sending message\n" + message + "\nto topic\n" + topic );
        // Delivers synchronously on the calling thread, which for the delayed replies is the main
        // thread. Tokens without a listener are skipped. A topic with no subscribers gets nothing,
        // and no error is raised.
        if(tokensForTopic.containsKey(topic)){
            for(SubscriptionToken token : tokensForTopic.get(topic)){
                MessageReceivedListener listener = listenerForToken.get(token);
                if(listener != null){
                    listener.onMessageReceived(token, message);
                }
            }
        }
    }

    private void dealWithInit(String message, final Callback<Void, ErrorResponse> callback) {
        try {
            final JSONObject jsonObj = new JSONObject(message);

            // Removing the hyphens from a random UUID gives a 32-character hex string, which
            // becomes the new receipt id.
            final String receiptId = UUID.randomUUID().toString().replace("-", "");

            // Both records are stored before init_id is read, so a message without init_id still
            // leaves records under a receipt id the caller never receives. apply() updates the
            // in-memory map immediately, so later lookups see the record.
            initializations.edit().putString(receiptId, message).apply();

            JSONObject status = new JSONObject();
            status.put("status_code", 0);
            // A fresh receipt starts at status_code 0. A query before any event therefore reports
            // success, with a null error_message.
            statuses.edit().putString(receiptId, status.toString()).apply();

            // Set response after delay
            final JSONObject out = new JSONObject()
                    .put("kind","response")
                    .put("request_id",jsonObj.getString("init_id"))
                    .put("event_type","null")
                    .put("payload", new JSONObject()
                            .put("success",true)
                            .put("receipt_id",receiptId)
                            .put("vendor_payload", new JSONObject())
                            .put("result", new JSONObject())
                    );
            // The new receipt_id reaches the caller only through this delayed reply, which echoes
            // init_id as request_id; the callback below carries no data.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendMessageToTopic("players/" + clientId, out.toString());
                }
            }, 2000);
            callback.onResponse(null);
        } catch (JSONException e){
            logger.e("MySDK_Billing","Failed to deal with init: " + e.toString());
            callback.onFailure(new ErrorResponse( -1, "Failed to deal with init: " + e.toString()));
        }
    }

    private void dealWithEvent(final String message, final Callback<Void, ErrorResponse> callback) {
        try {
            final JSONObject jsonObj = new JSONObject(message);
            // A state of "SUCCESS" maps to status_code 0, and any other state maps to 1; for
            // example, "FAILED" gives 1 and the hard-coded error message. The whole event, with
            // this field added, replaces the stored status, so the payload built next reflects it.
            jsonObj.put("status_code",jsonObj.getString("state").equals("SUCCESS") ? 0 : 1);
            statuses.edit().putString(jsonObj.getString("receipt"), jsonObj.toString()).apply();
            JSONObject jsonPayload = buildPaymentResultPayloadJSON(jsonObj.getString("receipt"));
            // For a receipt that was never initialized, the status is still saved, but nothing is
            // verified or sent and callback is not called.
            if(jsonPayload == null){
                logger.e("MySDK_Common", "No open payment found for receipt id " + jsonObj.getString("receipt") + "\nJSON: " + message);
                return;
            }
            VerifierImpl verifier = new VerifierImpl();
            verifier.verify(jsonPayload, new VerificationCallback() {
                @Override
                public void onVerified(Verification verification) {
                    try {
                        final JSONObject toSend = buildPaymentResultJSON(verification);
                        toSend.put("event_type", "payment-confirmation");
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessageToTopic("players/" + clientId, toSend.toString());
                            }
                        }, 2000);
                        callback.onResponse(null);
                    } catch (JSONException e){
                        logger.e("MySDK_Billing","Failed to deal with event: " + e.toString());
                        callback.onFailure(new ErrorResponse(-1, "Failed to deal with event: " + e.toString()));
                    }
                }

                @Override
                public void onVerificationFailed(String message) {
                    logger.e("MySDK_Billing","Failed to deal with event: " + message);
                    callback.onFailure(new ErrorResponse(-1, "Failed to deal with event: " + message));
                }
            });
        } catch (JSONException e){
            logger.e("MySDK_Billing","Failed to deal with event: " + e.toString());
            callback.onFailure(new ErrorResponse( -1, "Failed to deal with event: " + e.toString()));
        }
    }

    private void dealWithOpenPaymentCheck(String message, final Callback<Void, ErrorResponse> callback) {
        try {
            // Logs every stored initialization and status before the query is parsed.
            logger.i("MySDK_Billing", String.format("OpenPaymentCheck:\n\tInitializations: %s\n\tStatuses: %s", initializations.getAll().toString(), statuses.getAll().toString()));
            final JSONObject jsonObj = new JSONObject(message);
            // Queries name the key "receipt_id", where the event paths use "receipt".
            JSONObject jsonPayload = buildPaymentResultPayloadJSON(jsonObj.getString("receipt_id"));
            if(jsonPayload == null){
                logger.e("MySDK_Common", "No open payment found for receipt id " + jsonObj.getString("receipt_id") + "\nJSON: " + message);
                return;
            }
            VerifierImpl verifier = new VerifierImpl();
            verifier.verify(jsonPayload, new VerificationCallback() {
                @Override
                public void onVerified(Verification verification) {
                    try {
                        final JSONObject toSend = buildPaymentResultJSON(verification);
                        toSend.put("event_type", "payment-confirmation");
                        // The query's request_id is copied into the reply. It is read only after
                        // verification succeeds, so a missing request_id reaches callback as a
                        // failure at that point.
                        toSend.put("request_id", jsonObj.getString("request_id"));
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessageToTopic("players/" + clientId, toSend.toString());
                            }
                        }, 2000);
                        callback.onResponse(null);
                    } catch (JSONException e){
                        logger.e("MySDK_Billing","Failed to deal with openpaymentcheck: " + e.toString());
                        callback.onFailure(new ErrorResponse( -1, "Failed to deal with openpaymentcheck: " + e.toString()));
                    }
                }

                @Override
                public void onVerificationFailed(String message) {
                    logger.e("MySDK_Billing","Failed to deal with openpaymentcheck. Test payment verfication failed. " + message);
                    callback.onFailure(new ErrorResponse(-1, "Failed to deal with openpaymentcheck: " + message));
                }
            });
        } catch (JSONException e){
            logger.e("MySDK_Billing","Failed to deal with openpaymentcheck: " + e.toString());
            callback.onFailure(new ErrorResponse( -1, "Failed to deal with openpaymentcheck: " + e.toString()));
        }
    }

    /**
     * Returns null unless both a status and an initialization exist for receiptId. A missing
     * cp_custom_id, iap_name, iap_desc, amount_fen or source_created_at throws JSONException.
     * cp_extra_info, cp_player_id and iap_id become JSON null when they are absent or null. A
     * status_code of 0 gives a null error_message, and any other code gives a fixed message.
     */
    private JSONObject buildPaymentResultPayloadJSON(String receiptId) throws JSONException {
        JSONObject result = null;
        if(statuses.contains(receiptId) && initializations.contains(receiptId)){
            JSONObject initialization = new JSONObject(initializations.getString(receiptId, null));
            JSONObject status = new JSONObject(statuses.getString(receiptId,null));
            result = new JSONObject();
            result.put("receipt_id",receiptId);
            result.put("status_code",status.getInt("status_code"));
            result.put("error_message",status.getInt("status_code") == 0 ? JSONObject.NULL : "Test payment hard-coded error message.");
            result.put("cp_custom_id",initialization.getString("cp_custom_id"));
            result.put("cp_extra_info",initialization.isNull("cp_extra_info") ? JSONObject.NULL : initialization.getString("cp_extra_info"));
            result.put("cp_player_id",initialization.isNull("cp_player_id") ? JSONObject.NULL : initialization.getString("cp_player_id"));
            result.put("iap_name",initialization.getString("iap_name"));
            result.put("iap_desc",initialization.getString("iap_desc"));
            result.put("iap_id",initialization.isNull("iap_id") ? JSONObject.NULL : initialization.getString("iap_id"));
            result.put("amount_fen",initialization.getInt("amount_fen"));
            result.put("source_created_at",initialization.getLong("source_created_at"));
        }
        return result;
    }

    /**
     * Puts the verifier's kid, signature and payload under a single "payload" key. Callers then
     * add event_type, and sometimes request_id.
     */
    private JSONObject buildPaymentResultJSON(Verification verification) throws JSONException {
        // Build VerificationPayload
        final JSONObject verificationPayload = new JSONObject();
        verificationPayload.put("kid", verification.getKId());
        verificationPayload.put("signature", verification.getSignature());
        verificationPayload.put("payload", verification.getPayload());

        // Build the message
        final JSONObject message = new JSONObject();
        message.put("payload", verificationPayload);
        return message;
    }

    /**
     * Copies the birthday stored under this installation's id to the player id key. Nothing is
     * written when no birthday is stored for the installation or the player id already has an
     * entry, so an existing entry is never overwritten.
     */
    private void handleLocalAaUserLogin(String talraTorPlayerID) {

        // load installation id
        SharedPreferences prefs = Settings.INSTANCE.getPrefs();

        // When no installation id has been saved, the config default is used, converted to a
        // String.
        String installationId = prefs.getString(Config.INSTALLATION_ID.key(), "" + Config.INSTALLATION_ID.defValue());

        String birthday = localAaPrefs.getString(installationId, "");

        if (birthday.isEmpty() || localAaPrefs.contains(talraTorPlayerID)){
            return;
        }

        logger.i("mysdk_MQTT", "handleLocalAaUserLogin() update local AA prefs, add talraTorPlayerID=" + talraTorPlayerID + " birthday=" + birthday);

        SharedPreferences.Editor editor = localAaPrefs.edit();
        editor.putString(talraTorPlayerID, birthday);
        editor.apply();
    }

    private void dealWithVendorLogin(String message, final Callback<Void, ErrorResponse> callback){
        logger.i("TMP", message);
        try {
            final JSONObject jsonObj = new JSONObject(message);
            // vendor_payload is required, and it is that object which gets verified.
            // talrator_player_id is read from it only after verification succeeds, and a missing id
            // reaches the callback as a failure.
            final JSONObject jsonPayload = jsonObj.getJSONObject("vendor_payload");
            VerifierImpl verifier = new VerifierImpl();
            verifier.verify(jsonPayload, new VerificationCallback() {
                @Override
                public void onVerified(Verification verification) {
                    try {
                        final String talraTorPlayerID = jsonPayload.getString("talrator_player_id");

                        // The birthday copy happens before the reply is built, so it stays even if
                        // reading request_id then throws.
                        handleLocalAaUserLogin(talraTorPlayerID);

                        // The verification fields are nested under payload.verification_data,
                        // unlike the payment replies, which put them directly under payload.
                        final JSONObject toSend = new JSONObject()
                                .put("kind", "response")
                                .put("request_id", jsonObj.getString("request_id"))
                                .put("event_type", "null")
                                .put("payload", new JSONObject()
                                        .put("success",true)
                                        .put("talrator_player_id",talraTorPlayerID)
                                        .put("vendor_params",new JSONObject())
                                        .put("verification_data", new JSONObject()
                                                .put("kid", verification.getKId())
                                                .put("payload", verification.getPayload())
                                                .put("signature", verification.getSignature()))
                                );
                        // Send event after delay
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessageToTopic("players/" + clientId, toSend.toString());
                            }
                        }, 2000);
                        callback.onResponse(null);
                    } catch (JSONException e){
                        logger.e("MySDK_Billing","Failed to deal with event: " + e.toString());
                        callback.onFailure(new ErrorResponse(-1, "Failed to deal with event: " + e.toString()));
                    }
                }

                @Override
                public void onVerificationFailed(String message) {
                    logger.e("MySDK_Billing","Failed to deal with event: " + message);
                    callback.onFailure(new ErrorResponse(-1, "Failed to deal with event: " + message));
                }
            });
        } catch (JSONException e) {
            logger.e("MySDK_Billing","Failed to deal with vendor_login: " + e.toString());
            callback.onFailure(new ErrorResponse( -1, "Failed to deal with vendor_login: " + e.toString()));
        }
    }

}
