package com.talrator.mysdk.api.advertising;

public interface AdReadyListener<T> {
    /**
     * Called when an ad is loaded and can be shown.
     */
    void onAdReady(T ad);
}
