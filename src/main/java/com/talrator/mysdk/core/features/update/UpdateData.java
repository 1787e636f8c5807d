/*
 * Holds one update offer as UpdateManager parses it from the server's answer: the version code,
 * the version name and the download address, all fixed at construction. UpdateDialog shows the
 * name and opens the address.
 */
package com.talrator.mysdk.core.features.update;

import androidx.annotation.NonNull;

/**
 * A newer version of the game that the server offers.
 */
public class UpdateData {

    private final int versionCode;
    private final String versionName;
    private final String url;

    public UpdateData(int versionCode, String versionName, String url) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Where the new version can be downloaded.
     */
    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints all three fields, used when logging the offer.
        return "UpdateData{" +
                "versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
