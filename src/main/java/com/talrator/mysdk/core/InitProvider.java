package com.talrator.mysdk.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.plugin.AppStartup;

/**
 * Starts the SDK before the application's own onCreate: Android creates content providers at
 * process start. Its manifest meta-data lists the plugins that AppStartup runs. It serves no data.
 */
public class InitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        AppStartup.INSTANCE.init(getContext(), AppStartup.PLUGIN_TYPE_INIT);
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
