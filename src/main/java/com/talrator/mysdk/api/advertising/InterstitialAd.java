package com.talrator.mysdk.api.advertising;

public interface InterstitialAd {
    void show();

    boolean isLoaded();

    /**
     * Name of the ad network adapter that served this ad.
     */
    String getMediationAdapterClassName();

    void setInterstitialAdListener(InterstitialAdListener listener);
}
