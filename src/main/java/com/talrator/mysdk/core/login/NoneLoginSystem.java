/*
 * Login system that skips real login. Every login request, whatever its type, succeeds at once
 * with CHANNEL data built from the stored installation ID and fixed user data. Logout always
 * reports status 0, which LoginManager turns into LOGGED_OUT.
 */
package com.talrator.mysdk.core.login;

import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class NoneLoginSystem implements LoginSystem {

    private static final Logger logger = Logger.getLogger(NoneLoginSystem.class);

    @Override
    public void doLogout(LogoutCallback logoutCallback) {
        logoutCallback.onResponse(0);
    }

    @Override
    public void doLogin(LoginType loginType, Callback<LoginData, ErrorResponse> callback) {
        logger.i(LogTag.LOGIN, "Skipping login");
        // The requested type is ignored; because needToVerifyLogin is false, LoginManager then
        // checks this player ID and runs the anti-addiction session on this data directly.
        callback.onResponse(getLoginData());
    }

    @Override
    public UserData parseVendorParams(JSONObject vendorParamsJson) throws JSONException {
        // Never reached through LoginManager, because needToVerifyLogin returns false.
        return new UserData(-1);
    }

    @Override
    public LoginData getLoginData() {
        // The installation ID is the player ID; a new object is built on every call.
        String installationId = Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), "" + Config.INSTALLATION_ID.defValue());
        // An empty stored ID makes LoginManager fail the login with MISSING_TALRATOR_PLAYER_ID.
        return new LoginData.Builder(LoginType.CHANNEL).withPlayerId(installationId).withUserData(new UserData(18, "")).build();
    }

    @Override
    public void cleanCachedTokenIfExpired(ErrorResponse errorResponse) {

    }

    @Override
    public boolean needToVerifyLogin() {
        return false;
    }

    @Override
    public void registerBackgroundLoginStateChangeListener(LoginStateListener listener) {
    }

}
