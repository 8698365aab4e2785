/*
 * Robolectric tests of the disclaimer flow. A MainActivity started before any disclaimer has been
 * accepted sends the user to DisclaimerActivity and finishes. Accepting stores
 * DisclaimerRepository.DISCLAIMER_VERSION and moves on to AccessActivity. The intent from
 * reviewIntent opens a read-only copy whose close button finishes the screen without storing
 * anything or starting another activity. Each result is read back through a new
 * DisclaimerRepository, so acceptance must be persisted and not only held by the activity.
 */
package com.galreto.freetvalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.galreto.freetvalt.disclaimer.DisclaimerRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {
    @Test
    public void freshInstallIsSentToTheDisclaimerAndAcceptingRecordsVersionOne() {
        // Only create() runs here, so the redirect and the finish() must both happen during
        // onCreate.
        Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent redirect = shadowOf(main).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), redirect.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The recorded redirect intent is replayed so the disclaimer gets the same extras as in
        // the real flow, and setup() takes it through the lifecycle until its views exist.
        Activity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, redirect).setup().get();
        View root = disclaimer.findViewById(android.R.id.content);
        // The screen is built from the app's resources, read through R.
        assertTrue(TestSupport.shows(root, disclaimer.getString(R.string.disclaimer_independent)));
        // The content frame's first child is the screen's root, and its background must be a plain
        // ColorDrawable or the cast fails.
        View screen = ((ViewGroup) root).getChildAt(0);
        assertEquals(disclaimer.getColor(R.color.freetv_background),
                ((ColorDrawable) screen.getBackground()).getColor());

        TestSupport.find(root, disclaimer.getString(R.string.disclaimer_accept)).performClick();
        assertEquals(DisclaimerRepository.DISCLAIMER_VERSION,
                new DisclaimerRepository(disclaimer).acceptedVersion());
        assertEquals(AccessActivity.class.getName(),
                shadowOf(disclaimer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readOnlyCopyRecordsNothing() {
        Activity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class,
                DisclaimerActivity.reviewIntent(RuntimeEnvironment.getApplication())).setup().get();
        View root = disclaimer.findViewById(android.R.id.content);
        TestSupport.find(root, disclaimer.getString(R.string.disclaimer_close)).performClick();
        assertTrue(disclaimer.isFinishing());
        // Zero is what the repository reports when no version was ever accepted.
        assertEquals(0, new DisclaimerRepository(disclaimer).acceptedVersion());
        assertFalse(new DisclaimerRepository(disclaimer).canAccessProtectedFeatures());
        assertEquals(null, shadowOf(disclaimer).getNextStartedActivity());
    }
}
