/*
 * Receives the new LoginState each time it changes.
 */
package com.talrator.mysdk.api.login;

public interface LoginStateListener {

    void onLoginStateChanged(LoginState loginState);
}
