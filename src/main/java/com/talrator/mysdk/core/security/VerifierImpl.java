package com.talrator.mysdk.core.security;

import android.util.Base64;

import com.talrator.mysdk.api.security.Verification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Builds the verification locally: the payload is the Base64 of the data's JSON text and the
 * signature is the Base64 SHA-256 digest of that payload.
 */
public class VerifierImpl implements Verifier {

    private static final String KID = "local-sha256";

    @Override
    public void verify(JSONObject data, VerificationCallback callback) {
        try {
            String payload = Base64.encodeToString(data.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8));
            callback.onVerified(new Verification(KID, payload, Base64.encodeToString(digest, Base64.NO_WRAP)));
        } catch (NoSuchAlgorithmException e) {
            callback.onVerificationFailed(e.toString());
        }
    }
}
