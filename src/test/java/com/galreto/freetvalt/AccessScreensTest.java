/*
 * Robolectric tests for the access gate: the chooser screen, review code entry, review mode's
 * catalogue and settings, and the credits screen. Each test accepts the disclaimer first, then
 * drives activities through their lifecycle and reads the intents they start from the shadow, so
 * navigation is checked without running the target screens. TestSupport.pair supplies a paired
 * session, and CredentialStore is used directly to put sessions in the state each case needs.
 */
package com.galreto.freetvalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galreto.freetvalt.auto.AutoMediaService;
import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CredentialStore;
import com.galreto.freetvalt.review.AppModeRepository;
import com.galreto.freetvalt.ui.components.ReviewBadgeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccessScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests switch review mode through this instance and expect activities built on the same
     * application to see the change.
     */
    private final AppModeRepository mode = new AppModeRepository(app);

    @Before
    public void acceptDisclaimer() {
        TestSupport.acceptDisclaimer(app);
    }

    @Test
    public void chooserButtonsOpenAccountAndReviewCode() {
        Activity access = Robolectric.buildActivity(AccessActivity.class).setup().get();
        View root = content(access);
        // Nothing starts until a button is pressed, and the chooser stays open after both clicks.
        assertNull(shadowOf(access).getNextStartedActivity());
        TestSupport.find(root, "Se connecter avec Free").performClick();
        assertStarted(access, AccountActivity.class);
        TestSupport.find(root, "Review / Demo access").performClick();
        assertStarted(access, ReviewCodeActivity.class);
        assertFalse(access.isFinishing());
    }

    @Test
    public void chooserGoesOnToMainWithReviewModeOrUsableSession() throws Exception {
        // Each case builds a fresh chooser: review mode on, then a paired session, then the same
        // session with an empty rights token, which must keep the chooser on screen.
        mode.activateReviewMode();
        assertContinues(Robolectric.buildActivity(AccessActivity.class).setup().get(), true);
        mode.exitReviewMode();

        AuthSession session = TestSupport.pair(app);
        assertContinues(Robolectric.buildActivity(AccessActivity.class).setup().get(), true);
        // An empty rights token makes the stored session unusable, so the chooser must not
        // continue.
        new CredentialStore(app).save(session.withRightsToken(""));
        assertContinues(Robolectric.buildActivity(AccessActivity.class).setup().get(), false);

        // Arriving from a review exit shows the chooser once, even with a usable session.
        new CredentialStore(app).save(session);
        ActivityController<AccessActivity> forced = Robolectric.buildActivity(
                AccessActivity.class, AccessActivity.afterReviewExit(app)).setup();
        assertContinues(forced.get(), false);
        // Pausing and resuming the same instance then continues to MainActivity, so the forced
        // chooser holds for one showing only.
        assertContinues(forced.pause().resume().get(), true);
    }

    @Test
    public void emptyAndWrongReviewCodesAreRefused() {
        // Both ways of submitting are covered: the empty code through the button, the wrong one
        // through the keyboard's done action.
        for (String code : new String[] {"", "not-the-code"}) {
            Activity screen = Robolectric.buildActivity(ReviewCodeActivity.class).setup().get();
            View root = content(screen);
            EditText input = null;
            // The last EditText in the view tree is taken as the code field.
            for (TextView view : TestSupport.texts(root)) if (view instanceof EditText) input = (EditText) view;
            input.setText(code);
            if (code.isEmpty()) TestSupport.find(root, "Enter Review Mode").performClick();
            else input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertTrue(TestSupport.shows(root, "Invalid review code."));
            assertFalse(mode.isReviewMode());
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void reviewModeShowsPublicDemoCatalogueWithBadge() throws Exception {
        TestSupport.pair(app); // the Parents rights would add Canal+, Paris Première and Sport Extra
        mode.activateReviewMode();
        // With review mode already on, ReviewCodeActivity forwards to MainActivity straight from
        // create.
        Activity code = Robolectric.buildActivity(ReviewCodeActivity.class).create().get();
        assertStarted(code, MainActivity.class);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = content(main);
        // The catalogue arrives asynchronously, so the test first waits for the header prefix and
        // only then checks its exact text with the channel count.
        TestSupport.waitUntil(() -> TestSupport.shows(root, "REVIEW  •  "));
        assertTrue(TestSupport.shows(root, "REVIEW  •  Catalogue Free en direct  •  8 chaînes"));
        assertTrue(TestSupport.find(root, "REVIEW mode active") instanceof ReviewBadgeView);
        assertTrue(TestSupport.shows(root, "TF1"));
        TestSupport.find(root, "Review Mode settings").performClick();
        assertStarted(main, ReviewModeSettingsActivity.class);
    }

    @Test
    public void reviewSettingsExitToChooserAndOpenCredits() {
        mode.activateReviewMode();
        Activity settings = Robolectric.buildActivity(ReviewModeSettingsActivity.class).setup().get();
        View root = content(settings);
        // Credits is checked first, since leaving review mode finishes this screen.
        TestSupport.find(root, settings.getString(R.string.credits_title)).performClick();
        assertStarted(settings, CreditsActivity.class);

        TestSupport.find(root, "Exit Review Mode").performClick();
        assertFalse(mode.isReviewMode());
        Intent chooser = assertStarted(settings, AccessActivity.class);
        // Masking keeps only these two bits, so other flags on the intent do not affect the check.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, chooser.getFlags() & flags);
        // Leaving review mode must also stop the car media service.
        assertEquals(AutoMediaService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // Outside review mode the screen hands straight back to the chooser.
        Activity again = Robolectric.buildActivity(ReviewModeSettingsActivity.class).create().get();
        assertStarted(again, AccessActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void creditsShowBothDevelopersWithMailtoButtons() {
        Activity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        View root = content(credits);
        for (String name : new String[] {"Thomas", "Géraud"}) {
            assertTrue(TestSupport.shows(root, name));
            TextView email = (TextView) TestSupport.find(root, "Envoyer un e-mail à " + name);
            email.performClick();
            Intent mail = shadowOf(credits).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:" + email.getText(), mail.getDataString());
            assertTrue(email.getText().toString().contains("@"));
        }
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Consumes the next started intent, so successive calls check successive navigations in order;
     * it fails with a NullPointerException when nothing was started.
     */
    private static Intent assertStarted(Activity activity, Class<?> target) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Passes when the chooser both started MainActivity and finished, or did neither; an intent to
     * another activity counts as not continuing, but the chooser must still be open.
     */
    private static void assertContinues(Activity access, boolean expected) {
        Intent started = shadowOf(access).getNextStartedActivity();
        assertEquals(expected, started != null
                && MainActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(expected, access.isFinishing());
    }
}
