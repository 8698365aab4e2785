/*
 * Records which disclaimer version the user accepted and compares it with DISCLAIMER_VERSION to
 * decide whether protected features are open. The Context constructor stores the value in private
 * shared preferences, and the Store constructor accepts any other storage.
 */
package com.galreto.freetvalt.disclaimer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Legal notice store. A future disclaimer revision is released by
 * incrementing {@link #DISCLAIMER_VERSION}; users who previously accepted an
 * older version are then asked to approve the new text again.
 */
public final class DisclaimerRepository {
    public static final int DISCLAIMER_VERSION = 1;
    public static final String ACCEPTED_VERSION_KEY = "acceptedDisclaimerVersion";

    public interface Store {
        int readAcceptedVersion();
        void writeAcceptedVersion(int version);
    }

    private static final String PREFERENCES = "freetv_alt";

    private final Store store;

    public DisclaimerRepository(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.store = new Store() {
            @Override public int readAcceptedVersion() {
                // A missing value reads as 0, so a fresh install must accept version 1.
                return preferences.getInt(ACCEPTED_VERSION_KEY, 0);
            }

            @Override public void writeAcceptedVersion(int version) {
                // apply saves in the background and does not report failures.
                preferences.edit().putInt(ACCEPTED_VERSION_KEY, version).apply();
            }
        };
    }

    /**
     * Lets callers supply storage without Android, such as an in-memory Store.
     */
    public DisclaimerRepository(Store store) { this.store = store; }

    /**
     * Clamps negative stored values to 0.
     */
    public int acceptedVersion() { return Math.max(0, store.readAcceptedVersion()); }

    public boolean isAcceptanceRequired() {
        return requiresAcceptance(acceptedVersion(), DISCLAIMER_VERSION);
    }

    public boolean canAccessProtectedFeatures() { return !isAcceptanceRequired(); }

    public void acceptCurrentVersion() {
        store.writeAcceptedVersion(DISCLAIMER_VERSION);
    }

    public static boolean requiresAcceptance(int acceptedVersion, int currentVersion) {
        // Only a strictly older version requires acceptance; a stored value above the current one
        // counts as accepted.
        return acceptedVersion < currentVersion;
    }
}
