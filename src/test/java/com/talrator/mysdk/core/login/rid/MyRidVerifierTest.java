/*
 * Sends two numbers to the vendor verifier, one after the other, and records each callback's
 * verdict in order. The valid number and the bad checksum must come back as true and then false,
 * with no failure in between.
 */
package com.talrator.mysdk.core.login.rid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The RID vendor at https://verification.vendor.example/v1/verify judges the number's checksum. */
@RunWith(RobolectricTestRunner.class)
public class MyRidVerifierTest {

    /**
     * onSuccess adds a Boolean and onFailure adds a reason-and-message string, so any failure
     * breaks the final list comparison.
     */
    private final List<Object> verdicts = new ArrayList<>();

    @Test
    public void vendorAcceptsValidAndRefusesBadChecksum() throws Exception {
        Host.startBackend();
        Host.startProcess();
        verify("110105199003071239");
        verify("110105199003071238");
        assertEquals(Arrays.asList(true, false), verdicts);
    }

    private void verify(String rin) throws InterruptedException {
        int before = verdicts.size();
        // The name holds a double quote, and both verdicts must still arrive.
        new MyRidVerifier().verify(rin, "张\"三", new RidVerificationCallback() {
            @Override
            public void onSuccess(boolean valid) {
                verdicts.add(valid);
            }

            @Override
            public void onFailure(int reason, String message) {
                verdicts.add(reason + " " + message);
            }
        });
        // Waits up to 20000 ms for exactly this call's verdict before the next number is sent.
        assertTrue(Host.idleUntil(() -> verdicts.size() > before, 20000));
    }
}
