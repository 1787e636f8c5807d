/*
 * Coordinates login and logout for the whole process, between the game, a pluggable LoginSystem
 * and the anti-addiction check. A login asks the LoginSystem for LoginData, then either verifies
 * it with the login service or takes its player ID directly, sets loginInfo to LOGGED_IN and
 * finishes through startAntiAddictionSession, sending analytics events at each outcome. The
 * callback form of doLogin reports only to its callback, while the callbackless form and doLogout
 * notify the registered state listeners. Pending callbacks read the loginSystem field when they
 * run, so swapping the system during a login makes them consult the new one.
 */
package com.talrator.mysdk.core.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.antiaddiction.UnderageNotAllowedDialog;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.LoginService;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public enum LoginManager {

    /**
     * Enum singleton; all the state below is shared by every caller in the process.
     */
    INSTANCE;

    private static final Logger logger = Logger.getLogger(LoginManager.class);

    /**
     * Read at call time, including inside pending callbacks, so calling setLoginSystem during a
     * login changes which system answers needToVerifyLogin and parseVendorParams.
     */
    private LoginSystem loginSystem = new DefaultLoginSystem();

    /**
     * Replaced by each login outcome and by doLogout statuses 0 and 1; getLoginInfo returns
     * whichever object was stored last.
     */
    private LoginInfo loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();

    /**
     * Notified by the callbackless doLogin and by doLogout. Iteration runs over the live
     * ArrayList, so a listener must not call registerLoginStateListener while it is being
     * notified.
     */
    private final List<LoginStateListener> listeners = new ArrayList<>();
    /**
     * Told whether each anti-addiction session was allowed; these listeners also hear refusals
     * that never reach the login callback.
     */
    private final List<AntiAddictionSessionListener> antiAddictionSessionListeners = new ArrayList<>();

    /**
     * Takes effect for every later call; listeners registered earlier stay forwarded only to the
     * previous system.
     */
    public void setLoginSystem(LoginSystem loginSystem) {
        this.loginSystem = loginSystem;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void registerLoginStateListener(LoginStateListener listener) {
        listeners.add(listener);
        // Also passed to the current system's registerBackgroundLoginStateChangeListener, which
        // the default and none systems ignore.
        loginSystem.registerBackgroundLoginStateChangeListener(listener);
    }

    /*
    Uses doLogin(LoginType loginType, Callback<...>) under the hood and reports the result to the registered listeners.
     */
    public void doLogin(final LoginType loginType) {
        // Wraps the callback form so that outcomes become listener notifications. Success reports
        // the state in the returned LoginInfo, a USER_CANCELLED error reports LOGIN_CANCELED, and
        // any other error waits for the dialog below.
        doLogin(loginType, new Callback<LoginInfo, ErrorResponse>() {
            @Override
            public void onResponse(LoginInfo result) {
                logger.i(LogTag.LOGIN, "Callbackless login result: " + result.toString());
                for (LoginStateListener listener : listeners) {
                    listener.onLoginStateChanged(result.getLoginState());
                }
            }

            @Override
            public void onFailure(ErrorResponse errResp) {
                logger.e(LogTag.LOGIN, "Callbackless login failed: " + errResp);
                // Matched by numeric code, so any error whose code equals USER_CANCELLED's value 2
                // counts as a cancel, whichever component produced it.
                if (errResp.getErrCode() == LoginErrorCode.USER_CANCELLED.getErrCode()) {
                    for (LoginStateListener listener : listeners) {
                        listener.onLoginStateChanged(LoginState.LOGIN_CANCELED);
                    }
                    return;
                }

                // Other failures show a dialog that cannot be canceled, built on the activity's UI
                // thread. Listeners hear LOGIN_FAILED only after the positive button is pressed.
                ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                    @Override
                    public void execute(final Activity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(R.string.my_login_dialog_text)
                                        .setTitle(R.string.my_login_dialog_title)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.my_login_dialog_btn_yes_text, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                for (LoginStateListener listener : listeners) {
                                                    listener.onLoginStateChanged(LoginState.LOGIN_FAILED);
                                                }
                                            }
                                        });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Last step of a successful login. loginInfo must already be LOGGED_IN, because an allowed
     * session hands that field to the callback; a refused or failed session logs out again.
     */
    private void startAntiAddictionSession(LoginData loginData, final Callback<LoginInfo, ErrorResponse> loginCallback) {
        // Login success is recorded here, before the anti-addiction answer, so a later refusal or
        // failure still leaves a login success event next to the anti-addiction failure event.
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.LOGIN, new HashMap<String, Object>() {{
            put("state", "success");
        }}));

        // The anti-addiction manager receives this LoginData, which in the verified path may carry
        // user data parsed from vendor params.
        AntiAddictionManager.INSTANCE.get().startAntiAddictionSession(loginData, new Callback<Boolean, ErrorResponse>() {
            @Override
            public void onResponse(Boolean allowed) {
                logger.i(LogTag.ANTIADDICTION, "startAntiAddictionSession onResponse()");
                if (allowed) {
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.ANTIADDICTION, new HashMap<String, Object>() {{
                        put("state", "success");
                    }}));
                    // Hands over the LOGGED_IN loginInfo set by the caller; this is the only
                    // success path for a CHANNEL login.
                    loginCallback.onResponse(loginInfo);
                } else {
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.ANTIADDICTION, new HashMap<String, Object>() {{
                        put("state", "failure");
                        put("reason", "age-limit");
                    }}));
                    // On refusal, loginCallback is not called at all; the outcome reaches code
                    // only through the session listeners, and the player sees the underage dialog.
                    loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
                    ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                        @Override
                        public void execute(Activity activity) {
                            new UnderageNotAllowedDialog(activity).show();
                        }
                    });
                }
                // Runs after the login callback or the refusal handling, for both outcomes.
                for (AntiAddictionSessionListener antiAddictionSessionListener : antiAddictionSessionListeners) {
                    antiAddictionSessionListener.onAntiAddictionSessionStarted(allowed);
                }
            }

            @Override
            public void onFailure(final ErrorResponse errorResponse) {
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.ANTIADDICTION, new HashMap<String, Object>() {{
                    put("state", "failure");
                    put("reason", errorResponse.getErrCode() + " " + errorResponse.getErrMsg());
                }}));
                logger.e(LogTag.ANTIADDICTION, "startAntiAddictionSession failed: " + errorResponse.toString());
                // Reset before calling back, so the failure callback already sees LOGGED_OUT from
                // getLoginInfo.
                loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
                loginCallback.onFailure(errorResponse);
                // A failure counts as not allowed for session listeners.
                for (AntiAddictionSessionListener antiAddictionSessionListener : antiAddictionSessionListeners) {
                    antiAddictionSessionListener.onAntiAddictionSessionStarted(false);
                }
            }
        });
    }

    /**
     * Verified path, used only when the LoginSystem asks for it. The login service returns the
     * player ID and verification, and these replace the local data in loginInfo before the
     * anti-addiction step.
     */
    private void getOrVerifyToken(LoginData loginData, final Callback<LoginInfo, ErrorResponse> loginCallback) {
        LoginService.INSTANCE.getOrVerifyToken(loginData, new Callback<ServerLoginResult, ErrorResponse>() {
            @Override
            public void onResponse(ServerLoginResult result) {
                logger.i(LogTag.LOGIN, "Server login result, player ID: " + result.getTalraTorPlayerID());

                try {
                    // A null or empty server player ID fails the login with code 7 and leaves
                    // loginInfo unchanged.
                    if (result.getTalraTorPlayerID() == null || result.getTalraTorPlayerID().isEmpty()) {
                        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.LOGIN, new HashMap<String, Object>() {{
                            put("state", "failure");
                            put("reason", "talrator_playerid_serverLoginResult");
                        }}));
                        logger.e(LogTag.LOGIN, "getOrVerifyToken failed: error with Talrator PlayerID in ServerLoginResult");
                        loginCallback.onFailure(new ErrorResponse(
                                LoginErrorCode.MISSING_TALRATOR_PLAYER_ID.getErrCode(),
                                "error with Talrator PlayerID in ServerLoginResult"));
                        return;
                    }

                    // Set to LOGGED_IN before parsing, because startAntiAddictionSession passes
                    // this field to the callback; the player ID comes from the server and the
                    // vendor name from the local LoginData.
                    loginInfo = new LoginInfo.Builder(LoginState.LOGGED_IN)
                            .withPlayerID(result.getTalraTorPlayerID())
                            .withVerification(result.getVerification())
                            .withVendorName(loginData.getVendorName())
                            .build();

                    // user data from the vendor params replaces the one in loginData when it has a known age
                    final UserData vendorUserData = loginSystem.parseVendorParams(result.getVendorParam());
                    LoginData newData = loginData;
                    // Example: if the parsed UserData reports age 18, a copy of loginData carrying
                    // it goes to the anti-addiction check; an age of 0, a negative age or a null
                    // result keeps the original loginData and its user data.
                    if (vendorUserData != null && vendorUserData.getAge() > 0) {
                        newData = new LoginData.Builder(loginData.getLoginType())
                                .withUserData(vendorUserData)
                                .withAuthToken(loginData.getAuthToken())
                                .withPlayerId(loginData.getPlayerId())
                                .withVendorPayloadJson(loginData.getVendorPayloadJson())
                                .withVendorName(loginData.getVendorName())
                                .build();
                    }

                    startAntiAddictionSession(newData, loginCallback);
                } catch (JSONException e) {
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.LOGIN, new HashMap<String, Object>() {{
                        put("state", "failure");
                        put("reason", "vendor-params");
                    }}));
                    logger.e(LogTag.LOGIN, "LoginSystem - parseVendorParams failed: " + e.toString());
                    loginCallback.onFailure(new ErrorResponse(LoginErrorCode.LOGIN_JSON_ERROR.getErrCode(), e.getMessage()));
                }
            }

            @Override
            public void onFailure(ErrorResponse errResp) {
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.LOGIN, new HashMap<String, Object>() {{
                    put("state", "failure");
                    put("reason", "login-service");
                }}));
                logger.e(LogTag.LOGIN, "LoginService - getOrVerifyToken failed: " + errResp.toString());
                // Runs before the failure callback, so the system has dealt with the error before
                // the caller can retry.
                loginSystem.cleanCachedTokenIfExpired(errResp);
                loginCallback.onFailure(errResp);
            }
        });
    }

    /**
     * Entry point of every login: asks the LoginSystem for LoginData and routes on the type of the
     * data returned, not on the requested loginType.
     */
    public void doLogin(LoginType loginType, final Callback<LoginInfo, ErrorResponse> loginCallback) {
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.LOGIN, new HashMap<String, Object>() {{
            put("state", "start");
        }}));

        loginSystem.doLogin(loginType, new Callback<LoginData, ErrorResponse>() {
            @Override
            public void onResponse(LoginData loginData) {
                // Example: DefaultLoginSystem asked for NONE after an earlier CHANNEL login
                // returns that stored CHANNEL data, so this switch continues a login instead of
                // logging out.
                switch (loginData.getLoginType()) {
                    case CHANNEL:
                        // With verification, the server result decides the player ID; without it,
                        // the LoginData's own player ID is used.
                        if (loginSystem.needToVerifyLogin()) {
                            getOrVerifyToken(loginData, loginCallback);
                        } else {
                            // A null or empty local player ID fails the login with code 7, and
                            // loginInfo keeps its previous value.
                            if (loginData.getPlayerId() == null || loginData.getPlayerId().isEmpty()) {
                                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.LOGIN, new HashMap<String, Object>() {{
                                    put("state", "failure");
                                    put("reason", "talrator_playerid_loginData");
                                }}));
                                logger.e(LogTag.LOGIN, "doLogin failed: error with Talrator PlayerID in loginData");
                                loginCallback.onFailure(new ErrorResponse(
                                        LoginErrorCode.MISSING_TALRATOR_PLAYER_ID.getErrCode(),
                                        "error with Talrator PlayerID in loginData"));
                                return;
                            }

                            // No verification entry is set on this path, unlike the server path.
                            loginInfo = new LoginInfo.Builder(LoginState.LOGGED_IN)
                                    .withPlayerID(loginData.getPlayerId())
                                    .withVendorName(loginData.getVendorName())
                                    .build();
                            startAntiAddictionSession(loginData, loginCallback);
                        }
                        break;
                    // Any non-CHANNEL data is treated as no login. The anti-addiction user data is
                    // reset and LOGGED_OUT is returned through onResponse, with no anti-addiction
                    // session and no login success event.
                    case NONE:
                    default:
                        AntiAddictionManager.INSTANCE.get().setUserData(new UserData(-1, ""));
                        loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
                        loginCallback.onResponse(loginInfo);
                        break;
                }
            }

            @Override
            public void onFailure(ErrorResponse errResp) {
                // Only failures reported by the LoginSystem itself arrive here; verification and
                // anti-addiction failures are reported in their own methods with other reasons.
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent(AnalyticsEvent.LOGIN, new HashMap<String, Object>() {{
                    put("state", "failure");
                    put("reason", "login-system");
                }}));
                logger.e(LogTag.LOGIN, "loginSystem - doLogin failed: " + errResp.toString());
                loginCallback.onFailure(errResp);
            }
        });
    }

    /**
     * The logout outcome goes to the state listeners, never to a callback; the LoginSystem's
     * status code picks the state.
     */
    public void doLogout() {
        logger.i(LogTag.LOGIN, "doLogout() - IN");
        loginSystem.doLogout(new LogoutCallback() {
            @Override
            public void onResponse(int statusCode) {
                logger.i(LogTag.LOGIN, "doLogout() onResponse() statusCode=" + statusCode);
                // Example: status 0 gives LOGGED_OUT, 1 gives LOGOUT_RESTART, 2 gives
                // LOGOUT_CANCELED, and any other value, such as 3 or -1, stays LOGOUT_FAILED.
                LoginState loginState = LoginState.LOGOUT_FAILED;
                if (statusCode == 0) {
                    loginState = LoginState.LOGGED_OUT;
                } else if (statusCode == 1) {
                    loginState = LoginState.LOGOUT_RESTART;
                } else if (statusCode == 2) {
                    loginState = LoginState.LOGOUT_CANCELED;
                }

                // Only statuses 0 and 1 clear loginInfo; a canceled or failed logout keeps the
                // current login.
                if ((statusCode == 0) || (statusCode == 1)) {
                    loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
                }

                for (LoginStateListener listener : listeners) {
                    listener.onLoginStateChanged(loginState);
                }
            }
        });
    }

    /**
     * Compares only the simple class name, so any class named MultiLoginSystem in any package
     * matches, while a subclass of it does not.
     */
    public boolean isInGameLoginSupported() {
        return this.loginSystem.getClass().getSimpleName().equals("MultiLoginSystem");
    }

    /**
     * Removes one matching entry, so a listener added twice stays registered once.
     */
    public void removeAntiAddictionSessionListener(AntiAddictionSessionListener listener) {
        antiAddictionSessionListeners.remove(listener);
    }

    /**
     * There is no duplicate check; adding the same listener twice makes it hear each session
     * twice.
     */
    public void addAntiAddictionSessionListener(AntiAddictionSessionListener antiAddictionSessionListener) {
        antiAddictionSessionListeners.add(antiAddictionSessionListener);
    }

}
