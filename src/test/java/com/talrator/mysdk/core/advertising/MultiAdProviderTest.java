package com.talrator.mysdk.core.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.api.advertising.AdReadyListener;
import com.talrator.mysdk.api.advertising.InterstitialAd;
import com.talrator.mysdk.api.advertising.InterstitialAdListener;
import com.talrator.mysdk.api.advertising.Reward;
import com.talrator.mysdk.api.advertising.RewardedVideoAd;
import com.talrator.mysdk.api.advertising.RewardedVideoAdListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The merging providers hand the game one buffered ad at a time, the next when the last is done.
 * A handed-out ad reports loaded until the game shows it. Ad networks and their ads are test
 * doubles; an ad's name is its mediation adapter name.
 */
public class MultiAdProviderTest {

    /** An ad network: hands its loaded ads to whoever listens. */
    static class Network<T> implements AdProvider<T> {
        AdReadyListener<T> listener;

        public void setAdReadyListener(AdReadyListener<T> adReadyListener) {
            listener = adReadyListener;
        }

        void load(T ad) {
            if (listener != null) {
                listener.onAdReady(ad);
            }
        }
    }

    /** An ad of either kind; the test plays its network's part through the listener it was given. */
    static class Ad implements InterstitialAd, RewardedVideoAd {
        final String name;
        InterstitialAdListener interstitial;
        RewardedVideoAdListener video;

        Ad(String name) {
            this.name = name;
        }

        public void show() {
        }

        public boolean isLoaded() {
            return true;
        }

        public String getMediationAdapterClassName() {
            return name;
        }

        public void setInterstitialAdListener(InterstitialAdListener listener) {
            interstitial = listener;
        }

        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            video = listener;
        }

        public void setRewards(List<Reward> rewards) {
        }
    }

    private final List<String> handed = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();

    /** The game's listener on the ad it was handed. */
    class Ear implements InterstitialAdListener, RewardedVideoAdListener {
        final String name;

        Ear(String name) {
            this.name = name;
        }

        public void onError(int error, String message) {
            heard.add(name + " error");
        }

        public void onShown() {
        }

        public void onClicked() {
        }

        public void onClosed() {
            heard.add(name + " closed");
        }

        public void onStarted() {
        }

        public void onComplete(List<Reward> rewards) {
            heard.add(name + " complete");
        }

        public void onCancel() {
            heard.add(name + " cancel");
        }
    }

    @Test
    public void interstitialsGoOutOneAtATimeEachAfterTheLastCloses() {
        MultiInterstitialAdProvider multi = new MultiInterstitialAdProvider();
        Network<InterstitialAd> net1 = new Network<>();
        Network<InterstitialAd> net2 = new Network<>();
        multi.registerAdProvider(net1);
        multi.registerAdProvider(net2);
        Ad a = new Ad("A"), b = new Ad("B"), c = new Ad("C");

        net1.load(a);                       // buffered until the game listens
        multi.setAdReadyListener(ad -> {
            handed.add(ad.getMediationAdapterClassName());
            ad.setInterstitialAdListener(new Ear(ad.getMediationAdapterClassName()));
            assertTrue("a handed-out ad is loaded before show", ad.isLoaded());
            ad.show();
            assertFalse("and no longer once shown", ad.isLoaded());
        });
        net2.load(b);
        net1.load(c);
        assertEquals(Collections.singletonList("A"), handed);

        a.interstitial.onError(3, "no fill");   // an error does not release the next ad
        assertEquals(Collections.singletonList("A"), handed);
        a.interstitial.onClosed();
        assertEquals(List.of("A", "B"), handed);
        b.interstitial.onClosed();
        c.interstitial.onClosed();
        assertEquals(List.of("A error", "A closed", "B closed", "C closed"), heard);

        // Nothing is out now: the next loaded ad goes straight to the game; an unregistered
        // network feeds nothing any more.
        multi.unregisterAdProvider(net2);
        net2.load(new Ad("X"));
        net1.load(new Ad("D"));
        assertEquals(List.of("A", "B", "C", "D"), handed);

        // Set up again after deinitialize while D is out: the next loaded ad goes to the new listener.
        multi.deinitialize();
        multi.registerAdProvider(net1);
        multi.setAdReadyListener(ad -> handed.add(ad.getMediationAdapterClassName()));
        net1.load(new Ad("E"));
        assertEquals(List.of("A", "B", "C", "D", "E"), handed);
    }

    @Test
    public void videosGoOutOneAtATimeEachAfterTheLastCompletesCancelsOrFails() {
        MultiVideoAdProvider multi = new MultiVideoAdProvider();
        Network<RewardedVideoAd> net1 = new Network<>();
        Network<RewardedVideoAd> net2 = new Network<>();
        multi.registerAdProvider(net1);
        multi.registerAdProvider(net2);
        multi.setAdReadyListener(ad -> {
            handed.add(ad.getMediationAdapterClassName());
            ad.setRewardedVideoAdListener(new Ear(ad.getMediationAdapterClassName()));
            assertTrue("a handed-out ad is loaded before show", ad.isLoaded());
            ad.show();
            assertFalse("and no longer once shown", ad.isLoaded());
        });
        Ad a = new Ad("A"), b = new Ad("B"), c = new Ad("C");
        net1.load(a);
        net2.load(b);
        net2.load(c);
        net1.load(new Ad("D"));
        assertEquals(Collections.singletonList("A"), handed);

        a.video.onComplete(Collections.singletonList(new Reward("coins", 10)));
        assertEquals(List.of("A", "B"), handed);
        b.video.onCancel();
        assertEquals(List.of("A", "B", "C"), handed);
        c.video.onError(3, "playback failed");
        assertEquals(List.of("A", "B", "C", "D"), handed);
        assertEquals(List.of("A complete", "B cancel", "C error"), heard);

        // deinitialize drops what is still buffered and detaches the networks.
        net1.load(new Ad("E"));
        multi.deinitialize();
        multi.setAdReadyListener(ad -> handed.add(ad.getMediationAdapterClassName()));
        net1.load(new Ad("F"));
        assertEquals(List.of("A", "B", "C", "D"), handed);
        assertNull(net2.listener);
        // D is still out; providers registered again feed the new listener.
        multi.registerAdProvider(net1);
        net1.load(new Ad("G"));
        assertEquals(List.of("A", "B", "C", "D", "G"), handed);
    }
}
