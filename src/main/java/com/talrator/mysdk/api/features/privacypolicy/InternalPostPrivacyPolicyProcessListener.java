package com.talrator.mysdk.api.features.privacypolicy;

public interface InternalPostPrivacyPolicyProcessListener extends PostPrivacyPolicyProcessListener {
    /**
     * Called when the player has refused the privacy policy.
     */
    void onPPRefused();
}
