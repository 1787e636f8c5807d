/*
 * Merges several rewarded video ad providers into one AdProvider that passes on ads one at a time.
 * Each ad from a registered provider is wrapped and put in a shared FIFO buffer. The single
 * downstream listener gets the next ad only while waiting is false, meaning no handed-out video is
 * still open. A wrapper releases the next ad, or clears waiting, when its video completes, is
 * cancelled or reports an error. setAdReadyListener also passes on one buffered ad at once if any
 * are queued.
 */
package com.talrator.mysdk.core.advertising;

import com.talrator.mysdk.api.advertising.AdReadyListener;
import com.talrator.mysdk.api.advertising.Reward;
import com.talrator.mysdk.api.advertising.RewardedVideoAd;
import com.talrator.mysdk.api.advertising.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MultiVideoAdProvider implements AdProvider<RewardedVideoAd> {

    private final List<AdProvider<RewardedVideoAd>> adProviders = new ArrayList<>();
    /**
     * While this is null, incoming videos only build up in adsBuffer.
     */
    private AdReadyListener<RewardedVideoAd> adReadyListener = null;
    private final Queue<RewardedVideoAd> adsBuffer = new LinkedList<>();
    /**
     * This is true after a video has been passed to adReadyListener and until it ends with the
     * buffer empty; it holds back direct delivery from providers.
     */
    private boolean waiting = false;

    public void registerAdProvider(final AdProvider<RewardedVideoAd> adProvider) {

        adProviders.add(adProvider);

        // For example, if two providers deliver videos V1 then V2 while nothing is open, V1 goes
        // out at once and V2 waits until V1 completes, is cancelled or fails.
        adProvider.setAdReadyListener(new AdReadyListener<RewardedVideoAd>() {
            @Override
            public void onAdReady(RewardedVideoAd ad) {

                // Videos are queued as wrappers so that their end events can drive the next
                // delivery.
                adsBuffer.add(new VideoAdWrapper(ad));

                if (!waiting && adReadyListener != null) {
                    adReadyListener.onAdReady(adsBuffer.remove());
                    waiting = true;
                }
            }
        });
    }

    public void unregisterAdProvider(AdProvider<RewardedVideoAd> adProvider) {
        // Detaching the listener stops this provider from adding to the buffer, but videos it has
        // already delivered stay queued.
        adProvider.setAdReadyListener(null);
        adProviders.remove(adProvider);
    }

    /**
     * Unregister all ad providers and clear ad buffer
     */
    public void deinitialize() {
        // iterate over a copy, unregistering removes from the list
        for (AdProvider<RewardedVideoAd> adProvider : new ArrayList<>(adProviders)) {
            unregisterAdProvider(adProvider);
        }
        adReadyListener = null;
        adsBuffer.clear();
        // Once this is cleared, the first video buffered after a new listener is set goes out
        // directly.
        waiting = false;
    }

    @Override
    public void setAdReadyListener(AdReadyListener<RewardedVideoAd> adReadyListener) {
        this.adReadyListener = adReadyListener;

        // This path does not check waiting, so each call with a non-null listener and a non-empty
        // buffer passes on one video, even while another is open.
        if (!adsBuffer.isEmpty() && adReadyListener != null) {
            adReadyListener.onAdReady(adsBuffer.remove());
            waiting = true;
        }
    }

    private class VideoAdWrapper implements RewardedVideoAd {

        private final RewardedVideoAd ad;
        private boolean shown = false;

        public VideoAdWrapper(final RewardedVideoAd ad) {
            this.ad = ad;
        }

        @Override
        public void show() {
            // This is set before delegating, so isLoaded turns false as soon as show is called.
            shown = true;
            ad.show();
        }

        @Override
        public boolean isLoaded() {
            // True while the wrapped ad reports loaded and show() was not yet called on this wrapper.
            return ad.isLoaded() && !shown;
        }

        @Override
        public void setRewardedVideoAdListener(final RewardedVideoAdListener callback) {
            // The queue only moves forward if the consumer sets its listener through this wrapper,
            // because the end events are hooked only here.
            ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onStarted() {
                    // A start event does not end the video, so it leaves the buffer alone.
                    callback.onStarted();
                }

                @Override
                public void onComplete(List<Reward> rewards) {
                    // The rewards reach the consumer before the next video is offered.
                    callback.onComplete(rewards);

                    //try to get next ad from buffer
                    if (adsBuffer.isEmpty()) {
                        // With nothing queued, the next video a provider delivers goes straight to
                        // the listener.
                        waiting = false;
                    } else {
                        if (adReadyListener != null) {
                            adReadyListener.onAdReady(adsBuffer.remove());
                            waiting = true;
                        }
                    }
                }

                @Override
                public void onCancel() {
                    // A cancelled video ends just as a completed one does, so the next buffered
                    // video is offered.
                    callback.onCancel();

                    //try to get next ad from buffer
                    if (adsBuffer.isEmpty()) {
                        waiting = false;
                    } else {
                        // With no listener, the buffered video stays queued and waiting stays
                        // true.
                        if (adReadyListener != null) {
                            adReadyListener.onAdReady(adsBuffer.remove());
                            waiting = true;
                        }
                    }
                }

                @Override
                public void onError(int error, String message) {
                    // A failed video releases the queue too, so one error does not stall delivery.
                    callback.onError(error, message);

                    //try to get next ad from buffer
                    if (adsBuffer.isEmpty()) {
                        waiting = false;
                    } else {
                        if (adReadyListener != null) {
                            adReadyListener.onAdReady(adsBuffer.remove());
                            waiting = true;
                        }
                    }
                }
            });
        }

        @Override
        public void setRewards(List<Reward> rewards) {
            // Rewards are passed to the wrapped ad unchanged; the wrapper keeps no copy.
            ad.setRewards(rewards);
        }

        @Override
        public String getMediationAdapterClassName() {
            return ad.getMediationAdapterClassName();
        }
    }
}
