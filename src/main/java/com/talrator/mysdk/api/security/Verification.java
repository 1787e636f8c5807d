package com.talrator.mysdk.api.security;

import androidx.annotation.NonNull;

/**
 * Signed proof of a result: the id of the signing key, the payload (Base64 of a JSON text) and the
 * signature over that payload. The game's server checks it.
 */
public final class Verification {
    private final String kid;
    private final String payload;
    private final String signature;

    public Verification(String kid, String payload, String signature) {
        this.kid = kid;
        this.payload = payload;
        this.signature = signature;
    }

    public String getKId() {
        return kid;
    }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }

    @NonNull
    @Override
    public String toString() {
        return "Verification{" +
                "kid='" + kid + '\'' +
                ", payload='" + payload + '\'' +
                ", signature='" + signature + '\'' +
                '}';
    }
}
