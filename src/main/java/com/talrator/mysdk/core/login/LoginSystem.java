package com.talrator.mysdk.core.login;

import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend that LoginManager delegates to. Only one is active at a time, chosen through
 * LoginManager.setLoginSystem.
 */
public interface LoginSystem {

    void doLogout(LogoutCallback logoutCallback);

    /**
     * Performs a login of the given type.
     *
     * @param loginType
     * @param loginCallback
     *   receives the LoginData on success, an ErrorResponse on failure
     */
    void doLogin(LoginType loginType, Callback<LoginData, ErrorResponse> loginCallback);

    /**
     * Parses the user data (such as age) from the vendor params of the server login result.
     */
    UserData parseVendorParams(JSONObject vendorParamsJson) throws JSONException;

    LoginData getLoginData();

    void cleanCachedTokenIfExpired(ErrorResponse errorResponse);

    /**
     * True sends the LoginData to the server for token verification. False uses its player ID as
     * is.
     */
    boolean needToVerifyLogin();

    void registerBackgroundLoginStateChangeListener(final LoginStateListener listener);
}
