package com.talrator.mysdk.core.security;

import org.json.JSONObject;

/**
 * Turns data into a {@link com.talrator.mysdk.api.security.Verification} the game can hand on.
 */
public interface Verifier {
    void verify(JSONObject data, VerificationCallback callback);
}
