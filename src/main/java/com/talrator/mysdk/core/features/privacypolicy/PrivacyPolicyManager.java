package com.talrator.mysdk.core.features.privacypolicy;

import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the game's listeners for the end of the privacy policy process.
 */
public enum PrivacyPolicyManager {
    INSTANCE;

    private static final Logger log = Logger.getLogger(PrivacyPolicyManager.class);

    private final List<PostPrivacyPolicyProcessListener> listeners = new ArrayList<>();

    public void registerPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
        listeners.add(listener);
    }

    public void unregisterPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
        listeners.remove(listener);
    }

    public void triggerPPAccepted() {
        log.i("MySDK_Common", "Privacy policy accepted, notifying " + listeners.size() + " listeners");
        // Iterates over a copy, so a listener may unregister itself when notified.
        for (PostPrivacyPolicyProcessListener listener : new ArrayList<>(listeners)) {
            listener.onPPAccepted();
        }
    }
}
