/*
 * Checks that VerifierImpl turns a JSON object into a Verification with two parts. The payload is
 * the Base64 of the object's JSON text, and the signature is the Base64 SHA-256 of that payload
 * string. The data mixes non-ASCII text, a JSON null and a nested object holding an escaped quote,
 * so the round trip must keep UTF-8 and JSON escaping exact.
 */
package com.talrator.mysdk.core.security;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.talrator.mysdk.api.security.Verification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerifierImplTest {

    @Test
    public void payloadDecodesBackToTheJsonGivenAndIsSigned() throws Exception {
        JSONObject data = new JSONObject().put("iap_name", "钻石礼包 / 100").put("amount_fen", 600)
                .put("cp_extra_info", JSONObject.NULL).put("vendor_params", new JSONObject().put("uid", "u\"1"));
        List<Verification> out = new ArrayList<>();
        // out.get(0) is read straight after verify, so the callback is expected to run before
        // verify returns; a failure callback fails the test.
        new VerifierImpl().verify(data, new VerificationCallback() {
            @Override
            public void onVerified(Verification verification) {
                out.add(verification);
            }

            @Override
            public void onVerificationFailed(String message) {
                throw new AssertionError(message);
            }
        });

        String payload = out.get(0).getPayload();
        assertEquals(data.toString(), new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8));
        // The digest covers the Base64 payload text, not the raw JSON, and NO_WRAP keeps line
        // breaks out of the expected signature.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.encodeToString(digest, Base64.NO_WRAP), out.get(0).getSignature());
    }
}
