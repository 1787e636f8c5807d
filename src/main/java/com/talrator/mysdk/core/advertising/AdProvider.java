package com.talrator.mysdk.core.advertising;

import com.talrator.mysdk.api.advertising.AdReadyListener;

/**
 * A source of ads of one kind. Loaded ads go to the listener; null detaches it.
 */
public interface AdProvider<T> {
    void setAdReadyListener(AdReadyListener<T> adReadyListener);
}
