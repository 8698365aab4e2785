/*
 * Runs the account screen from start to logout, with TestSupport confirming the shown pairing code
 * in place of the user's phone. The session that then appears in CredentialStore is followed
 * through a rights refresh, a profile switch and logout, and channel lists loaded with
 * CatalogRepository show that the stored rights decide which channels the catalogue holds.
 */
package com.galreto.freetvalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CatalogRepository;
import com.galreto.freetvalt.data.CredentialStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    @Test
    public void pairsSwitchesProfileRefreshesRightsAndLogsOut() throws Exception {
        Activity account = startAccount();
        View root = account.findViewById(android.R.id.content);
        String code = shownCode(root);
        TestSupport.confirmPairing(code);
        // The screen polls the code every 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        TestSupport.waitUntil(() -> TestSupport.shows(root, "Compte Free connecté"));
        assertTrue(TestSupport.shows(root, TestSupport.ACCOUNT_EMAIL));
        assertTrue(TestSupport.shows(root, "Enfants"));
        CredentialStore store = new CredentialStore(account);
        AuthSession session = store.read();
        assertEquals(TestSupport.ACCOUNT_EMAIL, session.email);
        // Pairing selects the account's first profile, which here is the Parents one.
        assertEquals("p-parents", session.profileId);

        // Stale rights: "Actualiser les droits" must replace the stored token.
        store.save(session.withRightsToken("stale"));
        TestSupport.find(root, "Actualiser les droits").performClick();
        // The refresh runs off the main thread, so the test polls the store until the token has
        // changed.
        TestSupport.waitUntil(() -> !store.read().rightsToken.equals("stale"));
        assertTrue("pack channel of Parents", channelIds(account).contains("301"));

        TestSupport.find(root, "Enfants").performClick();
        // Picking a profile finishes the screen with RESULT_OK once the new profile's rights are
        // stored.
        TestSupport.waitUntil(account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals("p-enfants", store.read().profileId);
        List<String> enfants = channelIds(account);
        assertTrue(enfants.contains("201"));
        // None of the Parents pack channels remain once the Enfants rights are stored.
        assertFalse(enfants.contains("301") || enfants.contains("302") || enfants.contains("303"));

        Activity again = startAccount();
        View screen = again.findViewById(android.R.id.content);
        // The negative button keeps the session; only the positive one clears the store and brings
        // back a new pairing code.
        answerLogout(screen, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("p-enfants", store.read().profileId);
        answerLogout(screen, AlertDialog.BUTTON_POSITIVE);
        assertNull(store.read());
        assertNotEquals(code, shownCode(screen));
    }

    private static Activity startAccount() {
        TestSupport.acceptDisclaimer(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    private static void answerLogout(View screen, int button) {
        TestSupport.find(screen, "Se déconnecter").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        TestSupport.waitUntil(() -> !dialog.isShowing());
    }

    /** Waits for a pairing code (six letters or digits) on the screen and returns it. */
    private static String shownCode(View root) {
        AtomicReference<String> code = new AtomicReference<>();
        // peek records each matching text and findFirst stops at the first, so code holds the
        // first six-character match in view order.
        TestSupport.waitUntil(() -> TestSupport.texts(root).stream()
                .map(view -> view.getText().toString()).filter(text -> text.matches("[A-Z0-9]{6}"))
                .peek(code::set).findFirst().isPresent());
        return code.get();
    }

    /** The channels the app's catalogue shows for the stored rights. */
    private static List<String> channelIds(Context context) throws Exception {
        return TestSupport.load(new CatalogRepository(context)).channels.stream()
                .map(channel -> channel.id).collect(Collectors.toList());
    }
}
