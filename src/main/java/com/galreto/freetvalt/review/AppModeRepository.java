/*
 * Stores the app mode as a string under one key, behind a Store interface. The Context constructor
 * backs it with a private SharedPreferences file, and the other constructor accepts any Store.
 * Activation writes REVIEW's name, exit removes the key, and reads map whatever is stored back to
 * an AppMode.
 */
package com.galreto.freetvalt.review;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppModeRepository {
    static final String PREFERENCES = "freetv_alt_app_mode";
    static final String APP_MODE_KEY = "appMode";

    public interface Store {
        String readMode();
        void writeMode(String value);
        void clearMode();
    }

    private final Store store;

    /**
     * Uses the application context, so the repository never holds a reference to the passed
     * activity.
     */
    public AppModeRepository(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.store = new Store() {
            @Override public String readMode() { return preferences.getString(APP_MODE_KEY, AppMode.NORMAL.name()); }
            // commit() writes synchronously, so a new repository created right after activation
            // already reads REVIEW.
            @Override public void writeMode(String value) { preferences.edit().putString(APP_MODE_KEY, value).commit(); }
            @Override public void clearMode() { preferences.edit().remove(APP_MODE_KEY).commit(); }
        };
    }

    public AppModeRepository(Store store) {
        this.store = store;
    }

    public AppMode mode() {
        // Only the exact string "REVIEW" counts; a missing key, null, or "review" in lower case
        // all give NORMAL.
        return AppMode.REVIEW.name().equals(store.readMode()) ? AppMode.REVIEW : AppMode.NORMAL;
    }

    public boolean isReviewMode() {
        return mode() == AppMode.REVIEW;
    }

    public void activateReviewMode() {
        store.writeMode(AppMode.REVIEW.name());
    }

    public void exitReviewMode() {
        store.clearMode();
    }
}
