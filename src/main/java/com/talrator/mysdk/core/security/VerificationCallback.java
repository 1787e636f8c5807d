/*
 * Receives the outcome of a Verifier: either a built Verification or a failure message.
 */
package com.talrator.mysdk.core.security;

import com.talrator.mysdk.api.security.Verification;

public interface VerificationCallback {
    void onVerified(Verification verification);

    void onVerificationFailed(String message);
}
