/*
 * A thin facade over LoginManager. Login, logout, login info and the in-game support check pass
 * straight through. State listeners are wrapped so that each state change reaches the caller on
 * the UI thread of the Activity MainActivityExecutor supplies.
 */
package com.talrator.mysdk.api;

import android.app.Activity;

import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LoginType;

public final class Login {
    private Login() {
    }

    /**
     * The manager receives a wrapper, not the caller's listener. State changes delivered on any
     * thread are therefore re-posted to the UI thread, and the captured state is passed through
     * unchanged.
     */
    public static void registerLoginStateListener(final LoginStateListener listener) {
        LoginManager.INSTANCE.registerLoginStateListener(new LoginStateListener() {
            public void onLoginStateChanged(final LoginState loginState) {
                MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                    public void execute(final Activity activity) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.onLoginStateChanged(loginState);
                            }
                        });
                    }
                });
            }
        });
    }

    public static LoginInfo getLoginInfo() {
        return LoginManager.INSTANCE.getLoginInfo();
    }

    public static void doLogin() {
        // Login always uses the CHANNEL type. No other login type can be reached through this
        // class.
        LoginManager.INSTANCE.doLogin(LoginType.CHANNEL);
    }

    public static void doLogout() {
        LoginManager.INSTANCE.doLogout();
    }

    public static boolean isInGameLoginSupported() {
        return LoginManager.INSTANCE.isInGameLoginSupported();
    }
}
