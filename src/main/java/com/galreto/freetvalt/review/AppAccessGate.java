/*
 * Runs when an activity starts and decides whether it may stay. Review mode or a usable stored
 * session lets it continue; otherwise it opens the access screen and finishes the caller.
 */
package com.galreto.freetvalt.review;

import android.app.Activity;
import android.content.Intent;

import com.galreto.freetvalt.AccessActivity;
import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CredentialStore;

/** Keeps normal installations behind login unless review mode is active. */
public final class AppAccessGate {
    private AppAccessGate() {}

    /**
     * Returns true only after redirecting, so callers should skip their own setup. Both stores are
     * read fresh on each call.
     */
    public static boolean redirectIfRequired(Activity activity) {
        if (new AppModeRepository(activity).isReviewMode()) return false;
        AuthSession session = new CredentialStore(activity).read();
        if (session != null && session.isUsable()) return false;
        activity.startActivity(new Intent(activity, AccessActivity.class));
        activity.finish();
        return true;
    }
}
