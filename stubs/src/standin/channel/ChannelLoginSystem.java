// Stand-in for a login channel's own sign-in SDK (outside this project): its signed-in user, verified by the SDK's login server.
package standin.channel;

import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginErrorCode;
import com.talrator.mysdk.core.login.LoginSystem;
import com.talrator.mysdk.core.login.LoginType;
import com.talrator.mysdk.core.login.LogoutCallback;
import com.talrator.mysdk.core.login.UserData;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The channel's user signs in with the channel; the SDK sends the channel's vendor payload ({"uid": ...}) to its
 * login server (vendor_login over MQTT), which answers the player id.
 */
public class ChannelLoginSystem implements LoginSystem {

    public static final String VENDOR = "channel";

    private final String uid;
    private LoginData loginData = new LoginData.Builder(LoginType.NONE).build();

    /** @param uid the channel's own id of the user who signs in */
    public ChannelLoginSystem(String uid) {
        this.uid = uid;
    }

    @Override
    public void doLogout(LogoutCallback logoutCallback) {
        loginData = new LoginData.Builder(LoginType.NONE).build();
        logoutCallback.onResponse(0);
    }

    @Override
    public void doLogin(LoginType loginType, Callback<LoginData, ErrorResponse> loginCallback) {
        try {
            loginData = new LoginData.Builder(LoginType.CHANNEL)
                    .withVendorName(VENDOR)
                    .withVendorPayloadJson(new JSONObject().put("uid", uid))
                    .build();
            loginCallback.onResponse(loginData);
        } catch (JSONException e) {
            loginCallback.onFailure(new ErrorResponse(LoginErrorCode.LOGIN_JSON_ERROR.getErrCode(), e.toString()));
        }
    }

    /** The server's vendor params may carry the user's age as the channel knows it. */
    @Override
    public UserData parseVendorParams(JSONObject vendorParamsJson) throws JSONException {
        return new UserData(vendorParamsJson.has("age") ? vendorParamsJson.getInt("age") : -1);
    }

    @Override
    public LoginData getLoginData() {
        return loginData;
    }

    @Override
    public void cleanCachedTokenIfExpired(ErrorResponse errorResponse) {
        // the channel keeps no token of its own here
    }

    @Override
    public boolean needToVerifyLogin() {
        return true;
    }

    @Override
    public void registerBackgroundLoginStateChangeListener(LoginStateListener listener) {
        // the channel never changes its login state in the background
    }
}
