/*
 * Merges several interstitial ad providers into one AdProvider that passes on ads one at a time.
 * Each ad from a registered provider is wrapped and put in a shared FIFO buffer. The single
 * downstream listener gets the next ad only while waiting is false, that is, when no handed-out ad
 * is still open. A wrapper's onClosed either clears waiting or passes on the next buffered ad, so
 * delivery moves forward once per closed ad. A call to setAdReadyListener also passes on one
 * buffered ad at once if any are queued.
 */
package com.talrator.mysdk.core.advertising;

import com.talrator.mysdk.api.advertising.AdReadyListener;
import com.talrator.mysdk.api.advertising.InterstitialAd;
import com.talrator.mysdk.api.advertising.InterstitialAdListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MultiInterstitialAdProvider implements AdProvider<InterstitialAd> {

    private final List<AdProvider<InterstitialAd>> adProviders = new ArrayList<>();
    /**
     * While this is null, incoming ads only build up in adsBuffer and wait for a listener.
     */
    private AdReadyListener<InterstitialAd> adReadyListener = null;
    private final Queue<InterstitialAd> adsBuffer = new LinkedList<>();
    /**
     * This is true after an ad has been passed to adReadyListener and until that ad closes with
     * the buffer empty; it holds back direct delivery from providers.
     */
    private boolean waiting = false;

    public void registerAdProvider(final AdProvider<InterstitialAd> adProvider) {

        adProviders.add(adProvider);

        // For example, if providers deliver ads A then B while nothing is open, A goes to
        // adReadyListener at once and sets waiting, and B stays buffered until A closes.
        adProvider.setAdReadyListener(new AdReadyListener<InterstitialAd>() {
            @Override
            public void onAdReady(InterstitialAd ad) {

                // Ads are queued as wrappers so that showing and closing them can be tracked and
                // can drive the next delivery.
                adsBuffer.add(new InterstitialAdWrapper(ad));

                if (!waiting && adReadyListener != null) {
                    adReadyListener.onAdReady(adsBuffer.remove());
                    waiting = true;
                }
            }
        });
    }

    public void unregisterAdProvider(AdProvider<InterstitialAd> adProvider) {
        // Detaching the listener stops this provider from adding to the buffer, but ads it has
        // already delivered stay queued.
        adProvider.setAdReadyListener(null);
        adProviders.remove(adProvider);
    }

    /**
     * Unregister all ad providers and clear ad buffer
     */
    public void deinitialize() {
        // iterate over a copy, unregistering removes from the list
        for (AdProvider<InterstitialAd> adProvider : new ArrayList<>(adProviders)) {
            unregisterAdProvider(adProvider);
        }
        adReadyListener = null;
        adsBuffer.clear();
        // Once this is cleared, the first ad buffered after a new listener is set goes out without
        // waiting for a close.
        waiting = false;
    }

    @Override
    public void setAdReadyListener(AdReadyListener<InterstitialAd> adReadyListener) {
        this.adReadyListener = adReadyListener;

        // This path does not check waiting, so each call with a non-null listener and a non-empty
        // buffer passes on one ad, even while another is still open.
        if (!adsBuffer.isEmpty() && adReadyListener != null) {
            adReadyListener.onAdReady(adsBuffer.remove());
            waiting = true;
        }
    }

    private class InterstitialAdWrapper implements InterstitialAd {

        private final InterstitialAd ad;
        private boolean shown = false;

        public InterstitialAdWrapper(final InterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        public void show() {
            // This is set before delegating, so isLoaded reports false from the moment show is
            // called.
            shown = true;
            ad.show();
        }

        @Override
        public boolean isLoaded() {
            // True while the wrapped ad reports loaded and show() was not yet called on this wrapper.
            return ad.isLoaded() && !shown;
        }

        @Override
        public String getMediationAdapterClassName() {
            return ad.getMediationAdapterClassName();
        }

        @Override
        public void setInterstitialAdListener(final InterstitialAdListener callback) {
            // The queue only moves forward if the consumer sets its listener through this wrapper,
            // because onClosed is hooked only here.
            ad.setInterstitialAdListener(new InterstitialAdListener() {
                @Override
                public void onError(int error, String message) {
                    // Errors are only forwarded and do not release waiting; only onClosed moves
                    // the buffer forward.
                    callback.onError(error, message);
                }

                @Override
                public void onShown() {
                    callback.onShown();
                }

                @Override
                public void onClicked() {
                    callback.onClicked();
                }

                @Override
                public void onClosed() {
                    // The consumer hears about the close before the next ad is offered.
                    callback.onClosed();

                    //try to get next ad from buffer
                    if (adsBuffer.isEmpty()) {
                        // With nothing queued, the next ad a provider delivers goes straight to
                        // the listener.
                        waiting = false;
                    } else {
                        // With no listener, the buffered ad stays queued and waiting stays true.
                        if (adReadyListener != null) {
                            adReadyListener.onAdReady(adsBuffer.remove());
                            waiting = true;
                        }
                    }
                }
            });
        }
    }
}
