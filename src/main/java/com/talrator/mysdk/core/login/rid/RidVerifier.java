package com.talrator.mysdk.core.login.rid;

/**
 * Via implementing custom Verifiers one can override the RID verification logic
 */
public interface RidVerifier {
    /**
     * Called whenever a verification needs to be executed
     *
     * @param rin      the RIN of the player
     * @param name     the name of the player
     * @param callback callback which should be executed once the verification is complete
     */
    void verify(String rin, String name, RidVerificationCallback callback);
}
