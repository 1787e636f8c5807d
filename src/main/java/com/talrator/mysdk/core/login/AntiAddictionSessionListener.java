/*
 * Callback that LoginManager invokes with whether an anti-addiction session was allowed.
 */
package com.talrator.mysdk.core.login;

public interface AntiAddictionSessionListener {
    void onAntiAddictionSessionStarted(boolean allowed);
}
