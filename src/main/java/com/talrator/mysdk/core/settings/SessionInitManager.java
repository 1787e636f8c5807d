package com.talrator.mysdk.core.settings;

import android.content.Context;

import androidx.annotation.Nullable;

import com.talrator.mysdk.core.crash.CrashManager;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.BillingService;
import com.talrator.mysdk.core.net.InitService;
import com.talrator.mysdk.core.net.LoginService;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

public enum SessionInitManager {

    INSTANCE;

    private static final Logger log = Logger.getLogger(SessionInitManager.class);

    public enum State {
        INITIALIZED, // successfully received the sessionInitResponse
        INITIALIZING, // just sent sessionInit request
        // not successful yet, should ask for sessionInit.
        // Happens at the first run or after a failed sessionInit.
        UNINITIALIZED
    }

    public interface SessionInitListener {
        // Called when the response data for session init endpoint has been successfully parsed
        void onSessionInit();

        // Called when sessionInit failed
        void onFailure();
    }

    /**
     * A failed request resets this to UNINITIALIZED, so a later initializeSession call retries.
     */
    private SessionInitManager.State state = SessionInitManager.State.UNINITIALIZED;
    private final List<SessionInitListener> listeners = new ArrayList<>();
    private String sessionId;

    // If the session is not initialized yet, it will send a sessionInit request and the response will
    // initialize the billing and login services.
    // Otherwise, it simply returns, no requests will be made.
    public void initializeSession(Context context) {
        // Calls made while INITIALIZING are dropped; they find out the result through registered
        // listeners.
        if(state == State.UNINITIALIZED) {
            state = State.INITIALIZING;

            // Settings must already hold its SharedPreferences, or getPrefs() returns null here.
            InitService.SessionInitRequest request = new InitService.SessionInitRequest(
                    Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), "" + Config.INSTALLATION_ID.defValue()),
                    Settings.INSTANCE.getPrefs().getLong(Config.INSTALLATION_TIME.key(), (Long) Config.INSTALLATION_TIME.defValue()),
                    Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), "" + Config.APP_ID.defValue()),
                    Settings.INSTANCE.getPrefs().getInt(Config.GAME_VERSION_CODE.key(), (Integer) Config.GAME_VERSION_CODE.defValue()),
                    Settings.INSTANCE.getPrefs().getString(Config.GAME_VERSION_NAME.key(), "" + Config.GAME_VERSION_NAME.defValue()));

            InitService.INSTANCE.initializeSession(request, new Callback<InitService.SessionInitResponse, ErrorResponse>() {
                @Override
                public void onResponse(InitService.SessionInitResponse sessionInitResponse) {
                    log.i("MySDK_Common", "Received sessionInit data: " + sessionInitResponse.toString());
                    // Stored before the broker check, so a failed response can still leave a
                    // session id.
                    sessionId = sessionInitResponse.getSessionId();
                    if(sessionInitResponse.getBrokerAddresses().isEmpty()) {
                        // Takes the failure path, which resets state and notifies listeners'
                        // onFailure.
                        onFailure(new ErrorResponse(-1,"No broker urls received from server."));
                        return;
                    }

                    // Payment Broker
                    BillingService.INSTANCE.initialize(context, sessionInitResponse.getSessionId(), sessionInitResponse.getBrokerAddresses());
                    LoginService.INSTANCE.initialize(context, sessionInitResponse.getSessionId(), sessionInitResponse.getBrokerAddresses());

                    ServerTime.initialize(sessionInitResponse.getServerTimestamp());
                    // Dynamically set Crash access URL, if it is present in server response
                    if(sessionInitResponse.getCrashReportUrl() != null && !sessionInitResponse.getCrashReportUrl().isEmpty()) {
                        String appendURL = "/api/v1/crash/report";
                        CrashManager.INSTANCE.setCrashReportUrl(sessionInitResponse.getCrashReportUrl() + appendURL);
                    }

                    // Set before notifying, so listeners calling getState() see INITIALIZED.
                    state = SessionInitManager.State.INITIALIZED;
                    for(SessionInitListener listener: listeners)
                        listener.onSessionInit();
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    log.e("MySDK_Common", "Failed to initialize session: " + error.toString());
                    state = SessionInitManager.State.UNINITIALIZED;
                    for(SessionInitListener listener: listeners)
                        listener.onFailure();
                }
            });
        }
        // else: No requests will be made, since the session is already initialized or being initialized.
    }

    /**
     * Duplicates are not filtered, and onFailure is never replayed to late listeners; only a
     * finished session calls back immediately.
     */
    public void registerSessionInitListener(SessionInitListener listener) {
        listeners.add(listener);
        if(state == State.INITIALIZED)
            listener.onSessionInit();
    }

    public State getState() {
        return state;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Leaves sessionId unchanged; the next initializeSession sends a new request.
     */
    public void shutdownSession() {
            LoginService.INSTANCE.shutdownService();
            BillingService.INSTANCE.shutdownService();
            state = State.UNINITIALIZED;
    }
}
