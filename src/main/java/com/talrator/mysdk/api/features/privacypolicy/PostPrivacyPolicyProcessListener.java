package com.talrator.mysdk.api.features.privacypolicy;

public interface PostPrivacyPolicyProcessListener {
    /**
     * Called when the player has accepted the privacy policy.
     */
    void onPPAccepted();
}
