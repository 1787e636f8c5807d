/*
 * Receives a verifier's outcome, either the validity verdict or an error code with a message.
 */
package com.talrator.mysdk.core.login.rid;

public interface RidVerificationCallback {
    void onSuccess(boolean valid);

    void onFailure(int reason, String message);
}
