/*
 * Sends an activity to the acceptance screen and finishes it when the current disclaimer version
 * has not been accepted. It returns true in that case so the caller can stop its own setup.
 */
package com.galreto.freetvalt.disclaimer;

import android.app.Activity;
import android.content.Intent;

import com.galreto.freetvalt.DisclaimerActivity;

/** Keeps protected entry points behind the acceptance screen. */
public final class DisclaimerGate {
    private DisclaimerGate() {}

    public static boolean redirectIfRequired(Activity activity) {
        if (new DisclaimerRepository(activity).canAccessProtectedFeatures()) return false;
        activity.startActivity(new Intent(activity, DisclaimerActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Finishing the caller keeps it out of the back stack behind the acceptance screen.
        activity.finish();
        return true;
    }
}
