/*
 * Runs the client side of in-app purchases over MQTT: it prepares a payment with the backend,
 * reports and consumes results, and learns whether an order was paid. initialize must run first:
 * it creates the MQTT service and a random client id, and that id names the per-client
 * "players/<id>" topic on which the backend answers. Each request-style method follows the same
 * order: subscribe to that topic, and on a successful subscribe start a 10 s timeout on the
 * main-thread handler and publish the request. It then matches incoming messages by request or
 * order id, and cancels the timeout and unsubscribes when the exchange ends. Shared state is the
 * client id, session id, MQTT service and the initialized flag, all set by initialize.
 */
package com.talrator.mysdk.core.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.billing.IAPInfo;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;
import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.billing.BillingErrorCode;
import com.talrator.mysdk.core.billing.OpenPurchaseResult;
import com.talrator.mysdk.core.billing.PaymentInitialization;
import com.talrator.mysdk.core.billing.PreparedPayInfo;
import com.talrator.mysdk.core.billing.ServerPurchaseResult;
import com.talrator.mysdk.core.log.Logger;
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

public enum BillingService {
    /**
     * Enum singleton, so every caller shares one client id, MQTT connection and handler.
     */
    INSTANCE;

    private static final Logger logger = Logger.getLogger(BillingService.class);

    /**
     * 10000 ms, or 10 s, bounds every wait for a backend reply; createPurchaseResultRequest uses
     * the same value before it falls back to an explicit query.
     */
    private static final int SUBSCRIPTION_TIMEOUT_MS = 10000;

    // Generated on every initialization
    private String clientId;

    /**
     * Stored by initialize and sent as "session_id" in every payment-initialization JSON.
     */
    private String sessionId;

    /**
     * Created by initialize; every subscribe and publish below goes through it, so none of them
     * may be called before initialize.
     */
    private MQTTService mqttService;

    /**
     * Bound to the main looper, so each timeout runnable posted here fires on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set last in initialize. Only preparePurchase, reportPaymentResult and consumePurchase check
     * it; the status queries and createPurchaseResultRequest use mqttService directly.
     */
    private boolean initialized = false;

    /**
     * Calling again replaces the client id and service reference, which changes the players/<id>
     * topic used by later requests.
     */
    public void initialize(Context context, String sessionId, List<String> serverUris) {
        this.sessionId = sessionId;

        // A fresh random UUID per initialize serves as the MQTT client id, the suffix of the
        // player topic and the "mqtt_client_id" in payment-init JSON, so the backend knows where
        // to send replies.
        clientId = UUID.randomUUID().toString();
        logger.i("MySDK_Billing", "Generated MQTT client id: " + clientId);

        List<String> fullUris = new ArrayList<>();
        for(String uri : serverUris) {
            fullUris.add("tcp://" + uri);
        }

        mqttService = new DefaultMQTTService(context, fullUris, clientId);

        initialized = true;
    }

    /**
     * Needs initialize to have run first, since mqttService is only assigned there.
     */
    public void shutdownService() {
        mqttService.shutdown();
    }

    /**
     * Completes through callback exactly once per outcome it handles: a matching success or error
     * response, a timeout, a failed subscribe or publish, or a JSON error. Responses are matched
     * against the PayInfo request ID, which buildPaymentInitializationJson also sends as
     * "init_id".
     */
    public void preparePurchase(final PaymentInitialization paymentInitialization, final Callback<PreparedPayInfo, ErrorResponse> callback) {
        if (!initialized) {
            callback.onFailure(new ErrorResponse(BillingErrorCode.SERVICE_NOT_INITIALIZED.getErrCode(), "BillingService has not been initialized!"));
            return;
        }

        // A mutable holder is needed because the anonymous timeout below must see a token that
        // only arrives later, in the subscribe callback.
        final Wrapper<SubscriptionToken> tokenWrapper = new SubscriptionTokenWrapper();
        // Created here but posted only after the subscription succeeds; each terminal branch below
        // cancels it before reporting.
        final CancelableRunnable timeoutRunnable = new CancelableRunnable(new Runnable() {
            @Override
            public void run() {
                // The timeout reports through MainActivityExecutor, so the failure callback runs
                // in the main-activity context. The token may still be null if the subscription
                // never completed.
                MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                    @Override
                    public void execute(Activity activity) {
                        // Timed-out -> unsubscribe from responses
                        if (tokenWrapper.get() != null) {
                            tokenWrapper.get().unsubscribe();
                        }
                        callback.onFailure(new ErrorResponse(BillingErrorCode.TIMED_OUT.getErrCode(), "Timed out"));
                    }
                });
            }
        });

        // The reply topic is "players/<clientId>", e.g. "players/abc" for client id "abc".
        mqttService.subscribe(String.format(Topic.PLAYER.getName(), clientId), new MessageReceivedListener() {
            @Override
            public void onMessageReceived(SubscriptionToken subscriptionToken, String response) {
                try {
                    logger.i("MySDK_Billing", "Message received: " + response);
                    JSONObject responseJSON = new JSONObject(response);
                    // Error events are recognised by event_type before the "kind" check, so a
                    // message with event_type "error" never reaches the response branch.
                    if("error".equals(responseJSON.optString("event_type"))) {
                        BackendEvent<ErrorEventPayload> errorNotification = parseErrorJSON(responseJSON);
                        logger.e("MySDK_Billing", "Error json received: " + errorNotification.toString());
                        // An error for another request ID is logged but otherwise ignored, and the
                        // subscription and timeout stay active.
                        if(paymentInitialization.getPayInfo().getRequestID().equals(errorNotification.getRequestId())) {
                            timeoutRunnable.cancel();
                            subscriptionToken.unsubscribe();
                            callback.onFailure(new ErrorResponse(BillingErrorCode.ERROR_RESPONSE.getErrCode(), errorNotification.toString()));
                        }
                    }
                    else if("response".equals(responseJSON.optString("kind"))) {
                        // Manually build ResponseEventPayload
                        JSONObject payload = responseJSON.getJSONObject("payload");
                        ResponseEventPayload payloadObject = new ResponseEventPayload(
                                payload.getBoolean("success"),
                                payload.getString("receipt_id"),
                                payload.getJSONObject("vendor_payload"),
                                payload.getJSONObject("result")
                        );
                        BackendEvent<ResponseEventPayload> event = new BackendEvent<>(
                                responseJSON.getString("kind"),
                                responseJSON.getString("request_id"),
                                responseJSON.getString("event_type"),
                                payloadObject);

                        // Message is response and request IDs match
                        if(paymentInitialization.getPayInfo().getRequestID().equals(event.getRequestId())) {
                            // Received, so cancel timeout
                            timeoutRunnable.cancel();

                            if(event.getPayload().isSuccess()) {
                                // The backend's receipt ID, vendor payload and result object are
                                // combined with the caller's original PayInfo.
                                PreparedPayInfo preparedPayInfo = new PreparedPayInfo.Builder(paymentInitialization.getPayInfo(), payloadObject.getReceiptId(), payloadObject.getVendorPayload(), payloadObject.getResult()).build();

                                // Unsubscribe & notify of success
                                subscriptionToken.unsubscribe();
                                callback.onResponse(preparedPayInfo);
                            }
                            else {
                                // Here the timeout is already cancelled and the caller is told of
                                // failure; this branch does not call unsubscribe.
                                callback.onFailure(new ErrorResponse(-1, "Paymentinit event unsuccessful"));
                            }

                        }
                    }
                } catch (JSONException e) {
                    // Any missing or mistyped field in either branch ends the whole preparation
                    // with JSON_ERROR, even for a message that belongs to another request.
                    timeoutRunnable.cancel();
                    e.printStackTrace();
                    callback.onFailure(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Failed to parse preparation JSON"));
                    subscriptionToken.unsubscribe();
                }
            }
        }, new Callback<SubscriptionToken, ErrorResponse>() {
            @Override
            public void onResponse(SubscriptionToken subscriptionToken) {
                try {
                    // Publish after subscribing
                    tokenWrapper.set(subscriptionToken);
                    handler.postDelayed(timeoutRunnable, SUBSCRIPTION_TIMEOUT_MS);
                    // The init JSON goes to the fixed "initialize_payment" topic; a successful
                    // publish only logs, and the result arrives later through the listener.
                    mqttService.publish(Topic.INITIALIZE_PAYMENT.getName(), buildPaymentInitializationJson(paymentInitialization).toString(), new Callback<Void, ErrorResponse>() {
                        @Override
                        public void onResponse(Void nothing) {
                            logger.i("MySDK_Billing", "Publishing payment init successful, waiting for response...");
                        }

                        @Override
                        public void onFailure(ErrorResponse errorResponse) {
                            // A failed publish reports the MQTT error as-is; the subscription
                            // token is left in place here.
                            timeoutRunnable.cancel();
                            callback.onFailure(errorResponse);
                        }
                    });
                }
                catch(JSONException e) {
                    // A JSONException from building the payload stops the publish; the timeout
                    // posted just above is cancelled so it cannot report a second failure.
                    timeoutRunnable.cancel();
                    callback.onFailure(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Building JSON failed: " + e.getMessage()));
                }
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                // No token exists on this path, so there is nothing to unsubscribe.
                timeoutRunnable.cancel();
                callback.onFailure(errorResponse);
            }
        });
    }

    /**
     * Fire-and-report: success means only that the publish completed, and the same
     * OpenPurchaseResult is handed back; no reply from the backend is awaited.
     */
    public void reportPaymentResult(OpenPurchaseResult openPurchaseResult, final Callback<OpenPurchaseResult, ErrorResponse> callback) {

        if (!initialized){
            logger.e("MySDK_Billing", "Failed to report payment result, BillingService not initialized!");
            callback.onFailure(new ErrorResponse(-1, "BillingService not initialized!"));
            return;
        }

        try {
            // putOpt leaves out "message" when it is null, while the other keys are always
            // written.
            JSONObject resultJson = new JSONObject()
                    .put("receipt", openPurchaseResult.getReceiptId())
                    .put("state", getStateForResultCode(openPurchaseResult.getState()))
                    .putOpt("message", openPurchaseResult.getMessage())
                    .put("payment_details", openPurchaseResult.getPaymentDetails());

            // Published to "events/payment/<biller>", e.g. "events/payment/x" for biller "x".
            mqttService.publish(String.format(Topic.EVENTS.getName(), openPurchaseResult.getBiller()), resultJson.toString(), new Callback<Void, ErrorResponse>() {
                @Override
                public void onResponse(Void nothing) {
                    logger.i("MySDK_Billing", "Payment result published successfully");
                    callback.onResponse(openPurchaseResult);
                }

                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    logger.e("MySDK_Billing", "Payment result Publish failed: " + errorResponse);
                    callback.onFailure(errorResponse);
                }
            });
        } catch (Exception e) {
            logger.e("MySDK_Billing", "Report payment result failed: " + e);
            callback.onFailure(new ErrorResponse(-1, "Report payment result failed: " + e.getMessage()));
        }

    }

    /**
     * Queries by biller and order ID. A fresh UUID request_id lets the shared private overload
     * pick this request's reply out of other traffic on the player topic.
     */
    public void requestPurchaseStatus(String biller, String orderId, Callback<ServerPurchaseResult, ErrorResponse> purchaseResultCallback) {
        try {
            String requestId = UUID.randomUUID().toString();

            JSONObject requestJson = new JSONObject()
                    .put("biller", biller)
                    .put("order_id", orderId)
                    .put("request_id", requestId);
            requestPurchaseStatus(requestJson, purchaseResultCallback);
        }
        catch (JSONException e) {
            purchaseResultCallback.onFailure(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Request failed: " + e.getMessage()));
        }
    }

    /**
     * Queries by receipt ID only, with the same fresh request_id; createPurchaseResultRequest's
     * fallback calls this overload with its order ID.
     */
    public void requestPurchaseStatus(String receiptId, Callback<ServerPurchaseResult, ErrorResponse> purchaseResultCallback) {
        try {
            String requestId = UUID.randomUUID().toString();

            JSONObject requestJson = new JSONObject()
                    .put("receipt_id", receiptId)
                    .put("request_id", requestId);
            requestPurchaseStatus(requestJson, purchaseResultCallback);
        }
        catch (JSONException e) {
            purchaseResultCallback.onFailure(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Request failed: " + e.getMessage()));
        }
    }

    /**
     * Same subscribe, arm timeout, publish pattern as preparePurchase, but the request goes to
     * "payment/v1/query" and replies are matched on the request_id inside requestJson.
     */
    private void requestPurchaseStatus(final JSONObject requestJson, final Callback<ServerPurchaseResult, ErrorResponse> callback) {
        final Wrapper<SubscriptionToken> tokenWrapper = new SubscriptionTokenWrapper();
        // If no matching confirmation or unknown-order reply arrives within 10 s, this
        // unsubscribes any token it holds and fails with TIMED_OUT.
        final CancelableRunnable timeoutRunnable = new CancelableRunnable(new Runnable() {
            @Override
            public void run() {
                MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                    @Override
                    public void execute(Activity activity) {
                        // Timed-out -> unsubscribe from responses
                        if (tokenWrapper.get() != null) {
                            tokenWrapper.get().unsubscribe();
                        }
                        callback.onFailure(new ErrorResponse(BillingErrorCode.TIMED_OUT.getErrCode(), "Timed out"));
                    }
                });
            }
        });

        mqttService.subscribe(String.format(Topic.PLAYER.getName(), clientId), new MessageReceivedListener() {
            @Override
            public void onMessageReceived(SubscriptionToken subToken, String response) {
                logger.i("MySDK_Billing", "Received message: " + response);
                try {
                    // The request ID is read from the JSON built by the public overloads, so both
                    // overloads share this matching step.
                    String requestId = requestJson.getString("request_id");
                    JSONObject responseJson = new JSONObject(response);
                    // Response ID matches request ID
                    if (requestId.equals(responseJson.optString("request_id"))) {
                        String eventType = responseJson.getString("event_type");

                        // Check payment confirmation, in-case notification is also received on the same channel
                        if (eventType.equals("payment-confirmation")) {
                            JSONObject payload = responseJson.getJSONObject("payload");
                            // The payload must hold the signed base64 fields; parsing failures
                            // jump to the catch block below.
                            ServerPurchaseResult notification = parsePaymentResultNotificationJson(payload);
                            timeoutRunnable.cancel();
                            subToken.unsubscribe();
                            callback.onResponse(notification);
                        }
                        else if(eventType.equals("unknown-order")){
                            timeoutRunnable.cancel();
                            subToken.unsubscribe();
                            logger.e("MySDK_Billing", "Unknown order.");
                            callback.onFailure(new ErrorResponse(BillingErrorCode.UNKNOWN_ORDER.getErrCode(), "Unknown order"));
                        }
                    } else {
                        logger.e("MySDK_Billing", "Response with unknown request ID, ignoring");
                    }
                } catch (JSONException e) {
                    // A JSON error cancels the timeout and reports failure; the subscription is
                    // not removed on this path.
                    timeoutRunnable.cancel();
                    callback.onFailure(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Failed to parse response JSON: " + e.toString()));
                }
            }
        }, new Callback<SubscriptionToken, ErrorResponse>() {
            @Override
            public void onResponse(SubscriptionToken subToken) {
                // Successful subscription -> publish message
                logger.i("MySDK_Billing", "Subscription successful");
                tokenWrapper.set(subToken);
                // The timeout starts only once subscribed, so the 10 s count covers the publish
                // and the reply, not the subscribe.
                handler.postDelayed(timeoutRunnable, SUBSCRIPTION_TIMEOUT_MS);
                mqttService.publish(Topic.QUERY.getName(), requestJson.toString(), new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void nothing) {
                        logger.i("MySDK_Billing", "Publishing purchase status request successful, waiting for response...");
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        timeoutRunnable.cancel();
                        callback.onFailure(errorResponse);
                    }
                });
            }

            @Override
            public void onFailure(ErrorResponse error) {
                timeoutRunnable.cancel();
                callback.onFailure(error);
            }
        });
    }

    /**
     * Returns at once with a request object whose state is filled in as events arrive. It
     * passively listens for a pushed "payment-confirmation" for orderId. If requestResult finds
     * nothing within 10 s, it switches to an active query. Results and errors that arrive before
     * requestResult are cached and handed over when it is called.
     */
    public PurchaseResultRequest createPurchaseResultRequest(final String orderId) {
        // Set by the subscribe callback below; cancel and the timeout read it to unsubscribe, and
        // it may still be null if the subscription has not completed.
        final Wrapper<SubscriptionToken> currentSubscription = new SubscriptionTokenWrapper();

        final PurchaseResultRequest request = new PurchaseResultRequest() {
            private ServerPurchaseResult serverPurchaseResult = null;
            private ErrorResponse error;
            private Callback<ServerPurchaseResult, ErrorResponse> callback = null;
            private boolean cancelled = false;
            private CancelableRunnable timeoutRunnable = null;

            @Override
            public void requestResult(final Callback<ServerPurchaseResult, ErrorResponse> callback) {
                // Stored so that setResult or setError called later can notify this caller.
                this.callback = callback;

                // A cached result wins over a cached error, and either one is delivered
                // synchronously with no timer started.
                if (serverPurchaseResult != null) {
                    callback.onResponse(serverPurchaseResult);
                } else if (error != null) {
                    callback.onFailure(error);
                } else {
                    timeoutRunnable = new CancelableRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Checked when the timer fires, so a request cancelled after the timer
                            // was posted neither unsubscribes nor retries.
                            if (cancelled) return;

                            if(currentSubscription.get() != null) {
                                // The push listener is removed before querying, so a late push
                                // cannot reach setResult alongside the query's own callback.
                                currentSubscription.get().unsubscribe();
                            }

                            MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                                @Override
                                public void execute(Activity activity) {
                                    logger.i("MySDK_Billing", "Waiting for server purchase result timed out, retrying");
                                    // The fallback query goes straight to the caller's callback
                                    // and bypasses setResult and setError, so nothing from it is
                                    // cached on this object.
                                    requestPurchaseStatus(orderId, callback);
                                }
                            });
                        }
                    });
                    handler.postDelayed(timeoutRunnable, SUBSCRIPTION_TIMEOUT_MS);
                }
            }

            @Override
            public void cancel() {
                // The flag also makes the MQTT listener drop later notifications for this request.
                cancelled = true;

                if(timeoutRunnable != null) {
                    timeoutRunnable.cancel();
                    timeoutRunnable = null;
                }

                if(currentSubscription.get() != null) {
                    currentSubscription.get().unsubscribe();
                }
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }

            @Override
            public void setResult(ServerPurchaseResult serverPurchaseResult) {
                // Cached even when no callback is registered yet, so a later requestResult returns
                // it immediately.
                this.serverPurchaseResult = serverPurchaseResult;

                // Cancelling the pending timer stops the fallback query once a pushed result has
                // arrived.
                if(timeoutRunnable != null) {
                    timeoutRunnable.cancel();
                    timeoutRunnable = null;
                }

                if (callback != null) {
                    callback.onResponse(serverPurchaseResult);
                }
            }

            @Override
            public void setError(ErrorResponse error) {
                // Cached like a result; requestResult delivers it only when no result has been
                // cached.
                this.error = error;

                if(timeoutRunnable != null) {
                    timeoutRunnable.cancel();
                    timeoutRunnable = null;
                }

                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };

        mqttService.subscribe(String.format(Topic.PLAYER.getName(), clientId), new MessageReceivedListener() {
            @Override
            public void onMessageReceived(SubscriptionToken token, String message) {
                // Returning before parsing keeps a cancelled request from caching or delivering
                // anything.
                if (request.isCancelled()) {
                    logger.w("MySDK_Billing", "Received notification but this request was cancelled, ignoring: " + message);
                    return;
                }

                logger.i("MySDK_Billing", "PurchaseResultCallback got notification: " + message);
                try {
                    JSONObject messageJson = new JSONObject(message);
                    // getString throws when event_type is missing, so such a message is turned
                    // into a JSON_ERROR on the request instead of being skipped.
                    if (messageJson.getString("event_type").equals("payment-confirmation")) {
                        logger.i("MySDK_Common", "Notif body: " + messageJson.get("payload").toString());
                        // The payload is read as text and parsed again, so a payload sent as an
                        // embedded JSON string is handled.
                        String payloadString = messageJson.getString("payload");
                        JSONObject payloadJson = new JSONObject(payloadString);
                        ServerPurchaseResult result = parsePaymentResultNotificationJson(payloadJson);
                        // The order ID compared here comes from the notification's receipt_id,
                        // since parsePaymentResultNotificationJson stores receipt_id as the
                        // PayInfo order ID.
                        if (!orderId.equals(result.getPayInfo().getOrderID())) {
                            logger.w("MySDK_Billing", "Got notification for order " + result.getPayInfo().getOrderID() + ", expected " + orderId + ", ignoring");
                            return;
                        }
                        // The result is stored and delivered before unsubscribing, and the
                        // subscription is only dropped for the matching order.
                        request.setResult(result);
                        token.unsubscribe();
                    }
                } catch (JSONException e) {
                    request.setError(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Failed to parse result: " + e.getMessage()));
                }
            }
        }, new Callback<SubscriptionToken, ErrorResponse>() {
            @Override
            public void onResponse(SubscriptionToken token) {
                logger.i("MySDK_Billing", "Subscription successful, listening for purchase results...");
                // Only records the token; unlike the other flows, no publish and no timer start
                // here, because this flow waits for the backend to push.
                currentSubscription.set(token);
            }

            @Override
            public void onFailure(ErrorResponse error) {
                // The failure is cached as MQTT_SERVICE_ERROR, so a later requestResult gets it at
                // once instead of waiting for the timeout.
                request.setError(new ErrorResponse(BillingErrorCode.MQTT_SERVICE_ERROR.getErrCode(), "MQTT error: " + error));
            }
        });

        return request;
    }


    /**
     * Maps result codes to backend state strings: CANCELED is sent as "CANCEL", and any code
     * without a case here becomes "UNKNOWN".
     */
    private String getStateForResultCode(ResultCode resultCode) {
        switch (resultCode) {
            case SUCCESS:
                return "SUCCESS";
            case FAILED:
                return "FAILED";
            case CANCELED:
                return "CANCEL";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Fire-and-forget: the outcome is only logged, and there is no callback. When not initialized
     * it logs and returns without publishing.
     */
    public void consumePurchase(String biller, String receiptId, JSONObject vendorPayload) {
        if (!initialized){
            logger.e("MySDK_Billing", "Unable to consume purchase, BillingService has not been initialized!");
            return;
        }
        try {
            // Tells the backend that the receipt is used up by publishing state "CONSUMED" on the
            // same events/payment/<biller> topic as reportPaymentResult.
            JSONObject consumeJson = new JSONObject()
                    .put("receipt", receiptId)
                    .put("state", "CONSUMED");

            mqttService.publish(String.format(Topic.EVENTS.getName(), biller), consumeJson.toString(), new Callback<Void, ErrorResponse>() {
                @Override
                public void onResponse(Void nothing) {
                    logger.i("MySDK_Billing", String.format("Purchase %s consumed successfully", receiptId));
                }

                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    logger.e("MySDK_Billing", String.format("Failed to consume purchase %s: %s", receiptId, errorResponse));
                }
            });
        } catch (JSONException e) {
            logger.e("MySDK_Billing", "Failed to consume purchase: " + e.toString());
        }
    }

    @NonNull
    private BackendEvent<ErrorEventPayload> parseErrorJSON(JSONObject responseJSON) throws JSONException {
        JSONObject payloadJson = responseJSON.getJSONObject("payload");

        // Embedded JSON
        String embeddedJSON = payloadJson.getString("detail");
        JSONObject embeddedJsonObject = new JSONObject(embeddedJSON);

        ErrorEventPayload errorEventPayload = new ErrorEventPayload(embeddedJsonObject);

        return new BackendEvent<ErrorEventPayload>(
                responseJSON.getString("kind"),
                responseJSON.getString("request_id"),
                responseJSON.getString("event_type"),
                errorEventPayload);
    }

    /**
     * The notification carries a base64 body with its signature and key id. The raw base64 text,
     * not the decoded form, goes into Verification, so the exact signed bytes are kept for
     * checking. The decoded body then fills PayInfo and ServerPurchaseResult.
     */
    private ServerPurchaseResult parsePaymentResultNotificationJson(JSONObject payloadJson) throws JSONException {
        String base64Payload = payloadJson.getString("payload");
        String signature = payloadJson.getString("signature");
        String kid = payloadJson.getString("kid");

        Verification verification = new Verification(kid, base64Payload, signature);

        // Base64.DEFAULT decoding; the bytes are turned into text with the platform default
        // charset and then parsed as JSON.
        String decoded = new String(Base64.decode(base64Payload, Base64.DEFAULT));
        logger.i("MySDK_Billing", "Decoded PaymentResultNotification payload: " + decoded);

        JSONObject decodedJson = new JSONObject(decoded);

        // Fields read with get* (receipt_id, status_code, iap_name, iap_desc, amount_fen,
        // source_created_at) are required and throw when absent; optString fields become "" when
        // missing.
        String receiptId = decodedJson.getString("receipt_id");
        int status = decodedJson.getInt("status_code");
        String errorMessage = decodedJson.optString("error_message");
        String cpCustomID = decodedJson.optString("cp_custom_id");
        String cpExtraInfo = decodedJson.optString("cp_extra_info");
        String cpPlayerID = decodedJson.optString("cp_player_id");
        String talraTorPlayerID = decodedJson.optString("talrator_player_id");
        String iapName = decodedJson.getString("iap_name");
        String iapDesc = decodedJson.getString("iap_desc");
        String iapId = decodedJson.optString("iap_id");
        int amountFen = decodedJson.getInt("amount_fen");
        long sourceCreatedAt = decodedJson.getLong("source_created_at");

        IAPInfo iapInfo = new IAPInfo(amountFen, iapName, iapDesc);
        // The receipt_id becomes the order ID, which createPurchaseResultRequest compares with the
        // order it waits for.
        PayInfo payInfo = new PayInfo.Builder(iapInfo)
                .withExtraInfo(cpExtraInfo)
                .withCustomID(cpCustomID)
                .withOrderID(receiptId)
                .withCreateTime(sourceCreatedAt)
                .build();

        return new ServerPurchaseResult.Builder(payInfo, verification)
                .withPlayerID(cpPlayerID)
                .withTalraTorPlayerID(talraTorPlayerID)
                .withError(errorMessage)
                .withStatus(status)
                .withIapId(iapId)
                .build();
    }

    /**
     * Builds the body of the initialize_payment message. "init_id" carries the PayInfo request ID,
     * which preparePurchase later matches against the reply's request_id.
     */
    private JSONObject buildPaymentInitializationJson(PaymentInitialization paymentInitialization) throws JSONException {
        // App, installation and channel IDs come from shared preferences; when a key is unset, its
        // config default is written as a string, since ""+value stringifies it.
        SharedPreferences prefs = Settings.INSTANCE.getPrefs();
        String billerName = paymentInitialization.getBillerName();

        return new JSONObject().put("biller", billerName)
                .put("mqtt_client_id", clientId)
                .put("amount_fen", paymentInitialization.getPayInfo().getIAPInfo().getAmountFen())
                .put("source_created_at", paymentInitialization.getPayInfo().getCreateTime())
                .put("app", prefs.getString(Config.APP_ID.key(), ""+Config.APP_ID.defValue()))
                .put("installation_long", prefs.getString(Config.INSTALLATION_ID.key(), ""+Config.INSTALLATION_ID.defValue()))
                .put("channel_id", prefs.getString(Config.CHANNEL_ID.key(), ""+Config.CHANNEL_ID.defValue()))
                .put("session_id", sessionId)
                .put("cp_custom_id", (paymentInitialization.getPayInfo().getCustomID() == null ? JSONObject.NULL : paymentInitialization.getPayInfo().getCustomID()))
                .put("cp_extra_info", (paymentInitialization.getPayInfo().getExtraInfo() == null ? JSONObject.NULL : paymentInitialization.getPayInfo().getExtraInfo()))
                .put("talrator_player_id", paymentInitialization.getPayInfo().getTalraTorPlayerID())
                .put("vendor_payload", paymentInitialization.getVendorPayload())
                .put("iap_name", paymentInitialization.getPayInfo().getIAPInfo().getName())
                .put("iap_desc", paymentInitialization.getPayInfo().getIAPInfo().getDesc())
                .put("iap_id", JSONObject.NULL)
                .put("cp_player_id", (paymentInitialization.getPayInfo().getPlayerID() == null ? JSONObject.NULL : paymentInitialization.getPayInfo().getPlayerID()))
                .put("init_id", paymentInitialization.getPayInfo().getRequestID());
    }

    /**
     * Mutable single-slot holder that lets anonymous callbacks created in one method share a
     * subscription token assigned later by another callback.
     */
    private static class SubscriptionTokenWrapper implements Wrapper<SubscriptionToken> {
        private SubscriptionToken token = null;

        public SubscriptionToken get() {
            return token;
        }

        public void set(SubscriptionToken token) {
            this.token = token;
        }
    }

    /**
     * Minimal get/set slot, used only for SubscriptionToken here.
     */
    private interface Wrapper<T> {
        T get();

        void set(T value);
    }

    /**
     * Handle returned by createPurchaseResultRequest. setResult and setError are called by its
     * MQTT listener, requestResult delivers a cached or future outcome, and cancel stops the timer
     * and listening.
     */
    public interface PurchaseResultRequest {
        void requestResult(Callback<ServerPurchaseResult, ErrorResponse> callback);

        void cancel();

        boolean isCancelled();

        void setResult(ServerPurchaseResult result);

        void setError(ErrorResponse error);
    }

    /**
     * MQTT topic names; entries containing %s are filled with String.format, with the client id
     * for PLAYER and the biller for EVENTS.
     */
    private enum Topic {
        PLAYER("players/%s"),
        INITIALIZE_PAYMENT("initialize_payment"),
        EVENTS("events/payment/%s"),
        RESULTS("payment_results"),
        QUERY("payment/v1/query");

        private final String name;

        Topic(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
