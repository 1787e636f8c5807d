/*
 * Receives an interstitial ad's error, shown, clicked and closed events.
 */
package com.talrator.mysdk.api.advertising;

public interface InterstitialAdListener {
    void onError(int error, String message);

    void onShown();

    void onClicked();

    void onClosed();
}
