/*
 * Shared helpers for the Robolectric tests: waits that pump the main looper, a POST helper that
 * drives the test server's pairing page and outage switch, the app's own set-up steps (disclaimer,
 * pairing, catalogue load), and searches through view trees. waitUntil is the core wait; await and
 * load rely on it, so every wait idles the main looper between checks and lets results posted from
 * background threads arrive. pair runs create, confirm, check and complete in that order, because
 * the server must see the code confirmed before checkPairing asks about it.
 */
package com.galreto.freetvalt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galreto.freetvalt.data.AuthSession;
import com.galreto.freetvalt.data.CatalogRepository;
import com.galreto.freetvalt.data.CredentialStore;
import com.galreto.freetvalt.data.FreeApiClient;
import com.galreto.freetvalt.disclaimer.DisclaimerRepository;
import com.galreto.freetvalt.model.Catalog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the stand-in in stubs/, the app's own set-up paths, view lookups. */
public final class TestSupport {
    public static final String ACCOUNT_EMAIL = "abonne@example.com";

    private TestSupport() {}

    /** Runs the main looper, letting background work land, until the condition holds (bounded). */
    public static void waitUntil(BooleanSupplier condition) {
        // A 20 s limit; it is checked only after the condition, so a late condition still gets one
        // last look.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            // Robolectric's paused main looper runs posted tasks only when idled; without this,
            // results posted to the main thread would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            // The sleep gives background threads time to work; an interruption becomes a test
            // failure instead of being ignored.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** POSTs a form or text body to the stand-in; waits (bounded) until it answers. */
    public static int post(String url, String body) {
        // A 30 s limit, longer than waitUntil's, while the server may not yet accept connections.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The form content type is sent for every body, including apiOutage's plain "on"
                // or "off".
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode sends the request and reads the status; any status, errors
                // included, is returned without a retry, and only thrown exceptions such as a
                // refused connection lead to another attempt.
                int status = connection.getResponseCode();
                connection.disconnect();
                return status;
            } catch (Exception notYetUp) {
                // After the deadline, the last connection error is rethrown inside an
                // AssertionError.
                if (System.currentTimeMillis() > deadline) throw new AssertionError(notYetUp);
                try { Thread.sleep(200); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
    }

    /** What the user does on their phone: confirms the code on the pairing page. */
    public static void confirmPairing(String code) {
        // The e-mail is form-encoded and matches ACCOUNT_EMAIL; any status other than 200 fails
        // the test.
        if (post("https://pairing.oqee.net/", "code=" + code + "&email=abonne%40example.com") != 200) {
            throw new AssertionError("pairing page refused " + code);
        }
    }

    /** Makes api.oqee.net answer 503 (true) or normally again (false). */
    public static void apiOutage(boolean on) {
        // The status is ignored, so a refused switch shows up only in the test that depends on the
        // outage.
        post("https://api.oqee.net/_stand-in/api-outage", on ? "on" : "off");
    }

    public static void acceptDisclaimer(Context context) {
        new DisclaimerRepository(context).acceptCurrentVersion();
    }

    /** Pairs through the app's own client against the stand-in; the session is stored. */
    public static AuthSession pair(Context context) throws Exception {
        FreeApiClient client = new FreeApiClient(new CredentialStore(context));
        FreeApiClient.PairingInfo info = client.createPairing();
        // Confirms the code before checkPairing runs, so the check finds it confirmed; the check's
        // result feeds completePairing.
        confirmPairing(info.code);
        return client.completePairing(client.checkPairing(info.code));
    }

    public static List<TextView> texts(View root) {
        return all(root, TextView.class);
    }

    /** Every view of the given type under root, root included, in drawing order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    public static <T extends View> T first(View root, Class<T> type) {
        // Throws IndexOutOfBoundsException when root holds no view of that type.
        return all(root, type).get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Depth-first and parent first, so a group comes before its children in the list.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** Loads the repository's catalogue as the app does and waits for it; an error fails. */
    public static Catalog load(CatalogRepository repository) throws Exception {
        // Turns the callback into a future; onError becomes an AssertionError, which get()
        // rethrows wrapped in an ExecutionException.
        SettableFuture<Catalog> loaded = SettableFuture.create();
        repository.load(new CatalogRepository.Callback() {
            @Override public void onLoaded(Catalog catalog) { loaded.set(catalog); }
            @Override public void onError(String message) { loaded.setException(new AssertionError(message)); }
        });
        return await(loaded);
    }

    /** Idles the main looper until the future is done, then returns its value. */
    public static <T> T await(ListenableFuture<T> future) throws Exception {
        waitUntil(future::isDone);
        // get() does not block here because the future is already done; a failure is rethrown
        // wrapped.
        return future.get();
    }

    /** The first view whose text or content description contains the given text, or null. */
    public static View find(View root, String text) {
        if (root == null) return null;
        CharSequence description = root.getContentDescription();
        // The description is tested before the text, depth-first and parent first, so a parent
        // whose description matches wins over its children.
        if (description != null && description.toString().contains(text)) return root;
        // Uses contains, not equals, so "favoris" matches any longer label that holds it.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View match = find(group.getChildAt(i), text);
                if (match != null) return match;
            }
        }
        return null;
    }

    public static boolean shows(View root, String text) {
        return find(root, text) != null;
    }
}
