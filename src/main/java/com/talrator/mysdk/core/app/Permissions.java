package com.talrator.mysdk.core.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Unorganized stuff related to permissions.
 */
public enum Permissions {
    INSTANCE;

    private final List<PermissionsRequestedListener> listeners = new ArrayList<>();
    private boolean permissionsRequested = false;

    /**
     * A listener added after notifyPermissionsRequested is called at once, so late registration
     * still gets notified. Duplicates are not filtered.
     */
    public void registerPermissionsRequestedListener(PermissionsRequestedListener listener) {
        listeners.add(listener);
        if (permissionsRequested) {
            listener.onPermissionsRequested();
        }
    }

    /**
     * Each call notifies every listener again. Listeners must not register new listeners from
     * onPermissionsRequested while this loop is iterating.
     */
    public void notifyPermissionsRequested() {
        permissionsRequested = true;
        for (PermissionsRequestedListener listener : listeners) {
            listener.onPermissionsRequested();
        }
    }

    public interface PermissionsRequestedListener {
        /**
         * Called when permissions have been requested.
         */
        void onPermissionsRequested();
    }
}
