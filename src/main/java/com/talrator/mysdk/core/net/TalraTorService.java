package com.talrator.mysdk.core.net;

import com.talrator.mysdk.core.settings.TargetLocation;

/**
 * Addresses of the backend's feature APIs.
 */
public class TalraTorService {

    private static final String BASE_URL = "https://backend.example";

    public enum ApiUrl {
        PROMOCODE("/api/v1/promocode"),
        WORD_VALIDATION("/api/v1/words/validate"),
        UPDATE_CHECK("/api/v1/update/check");

        private final String path;

        ApiUrl(String path) {
            this.path = path;
        }
    }

    private TalraTorService() {
    }

    /**
     * The test and production locations are served by the same backend host.
     */
    public static String getUrl(TargetLocation location, ApiUrl apiUrl) {
        return BASE_URL + apiUrl.path;
    }
}
