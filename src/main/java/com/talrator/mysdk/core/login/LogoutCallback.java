package com.talrator.mysdk.core.login;

public interface LogoutCallback {

    /**
     * @param statusCode 0 logged out, 1 logged out and the game must restart, 2 canceled; any
     *                   other value means the logout failed.
     */
    void onResponse(int statusCode);
}
