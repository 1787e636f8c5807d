/*
 * Login system that accepts only CHANNEL logins and uses the stored installation ID as the player
 * ID, with no server verification. It keeps the last LoginData it built, returns that data for any
 * other login type, and always reports logout status 0.
 */
package com.talrator.mysdk.core.login;

import androidx.annotation.Nullable;

import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultLoginSystem implements LoginSystem {

    private static final Logger logger = Logger.getLogger(DefaultLoginSystem.class);

    /**
     * Starts as NONE. After a CHANNEL login it holds that data, so a later non-CHANNEL call
     * returns CHANNEL data and LoginManager carries on with a login.
     */
    private LoginData loginData = new LoginData.Builder(LoginType.NONE)
            .build();

    @Override
    public void doLogout(final LogoutCallback logoutCallback) {
        // LoginManager maps status 0 to LOGGED_OUT; loginData is not reset here.
        logoutCallback.onResponse(0);
    }

    @Override
    public void doLogin(LoginType loginType, Callback<LoginData, ErrorResponse> callback) {
        // Non-CHANNEL types still succeed through onResponse; with the initial NONE data,
        // LoginManager reports LOGGED_OUT.
        if (loginType != LoginType.CHANNEL) {
            logger.e(LogTag.LOGIN, "doLogin() ERROR! login type=" + loginType);
            callback.onResponse(loginData);
            return;
        }

        try {
            // The installation ID serves as the player ID and also goes into the vendor payload
            // under talrator_player_id.
            String installationId = Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), "" + Config.INSTALLATION_ID.defValue());
            loginData = new LoginData.Builder(LoginType.CHANNEL)
                    .withPlayerId(installationId)
                    .withVendorPayloadJson(new JSONObject().put("talrator_player_id", installationId))
                    .build();
            callback.onResponse(loginData);
        } catch (JSONException e) {
            callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(),
                    "exception while adding talrator_player_id JSON: " + e.toString()));
        }
    }

    @Override
    public UserData parseVendorParams(JSONObject vendorParamsJson) {
        // Not reached through LoginManager, which calls it only when needToVerifyLogin is true.
        return new UserData(-1);
    }

    @Override
    @Nullable
    public LoginData getLoginData() {
        return loginData;
    }

    @Override
    public void registerBackgroundLoginStateChangeListener(LoginStateListener listener) {
    }

    @Override
    public void cleanCachedTokenIfExpired(ErrorResponse errorResponse) {

    }

    @Override
    public boolean needToVerifyLogin() {
        // False makes LoginManager skip the token check and require a non-empty player ID instead.
        return false;
    }

}
