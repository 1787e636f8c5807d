package com.talrator.mysdk.api.advertising;

import java.util.List;

public interface RewardedVideoAd {
    void show();

    boolean isLoaded();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    /**
     * The rewards given to the player when the video is watched to the end.
     */
    void setRewards(List<Reward> rewards);

    /**
     * Name of the ad network adapter that served this ad.
     */
    String getMediationAdapterClassName();
}
