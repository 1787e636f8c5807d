package com.talrator.mysdk.api.advertising;

import java.util.List;

public interface RewardedVideoAdListener {
    void onStarted();

    /**
     * The video was watched to the end and the rewards are earned.
     */
    void onComplete(List<Reward> rewards);

    void onCancel();

    void onError(int error, String message);
}
