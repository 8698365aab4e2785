/*
 * Acts as a minimal Android host over Robolectric: launches the app's launcher activity, then
 * replays a semicolon-separated list of steps from the app.steps property, such as taps, keys,
 * typing, phone-side pairing and a simulated car browser. A hand-kept back stack with a lifecycle
 * state per entry follows the intents activities start and the activities that finish, keeping the
 * top resumed and the rest stopped. After each step settle runs the main looper and waits for
 * background threads to go quiet, and report prints the visible texts and saves a PNG of the
 * screen into target/screens.
 */
package com.galreto.freetvalt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.galreto.freetvalt.auto.AutoMediaService;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does, Robolectric being the host, and plays the steps of -Dapp.steps
 * (see "Run the app" in README.md). Not a test: plain `mvn test` does not run it. The PNGs show the
 * real screens under Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE); the tests
 * keep the default.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The back stack, and each entry's state: 0 stopped, 1 paused, 2 resumed. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Kept parallel to stack, index for index; launch, drop and sync always change both lists
     * together.
     */
    private final List<Integer> states = new ArrayList<>();
    private final File screens = new File("target/screens");
    /**
     * Step counter for report, used as the two-digit prefix of each printed step and each PNG
     * name.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        // app.device picks a default qualifier set for phone, tv or car; app.qualifiers replaces
        // it outright when given.
        String device = System.getProperty("app.device", "phone");
        RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers", device.equals("tv")
                ? "w960dp-h540dp-land-television" : device.equals("car") ? "w800dp-h480dp-land-car" : "w411dp-h891dp"));
        // A TV has no touch screen: its windows start out of touch mode, so views take D-pad focus.
        if (device.equals("tv")) ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        screens.mkdirs();
        // Removes earlier screenshots, so the folder holds only this run's images.
        for (File old : screens.listFiles()) old.delete();
        // The launcher intent is what a home screen sends, so gates in the first activity run as
        // on a device.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        report("launch (" + device + ")");
        // Example: "tap:Se connecter;key:DPAD_DOWN;back" gives three steps; each is split once at
        // its first colon into a verb and an argument.
        for (String step : System.getProperty("app.steps", "").split(";")) {
            String[] parts = step.trim().split(":", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                // Empty steps, such as after a trailing semicolon, do nothing and are not
                // reported.
                case "" -> { continue; }
                case "tap" -> tap(arg);
                // An all-digit argument is sent one digit at a time, so key:123 presses KEYCODE_1,
                // KEYCODE_2 and KEYCODE_3; any other argument names one key.
                case "key" -> { for (String key : arg.matches("\\d+") ? arg.split("") : new String[] {arg}) key(key); }
                case "back" -> key("BACK");
                case "type" -> type(arg);
                case "pair" -> pair(arg.isEmpty() ? TestSupport.ACCOUNT_EMAIL : arg);
                case "auto" -> auto(arg.isEmpty() ? "France" : arg);
                default -> throw new IllegalArgumentException("unknown step " + step);
            }
            report(step.trim());
        }
    }

    // ---- the host's part: activities started, finished and resumed as on a device ----

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        // An intent without a component, such as a mail or browser intent, leaves the app and is
        // only printed.
        if (intent.getComponent() == null) {
            System.out.println("  (starts outside the app: " + intent + ")");
            return;
        }
        String name = intent.getComponent().getClassName();
        int flags = intent.getFlags();
        // CLEAR_TASK tears down the whole stack before the new activity is placed.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) drop(stack.size() - 1);
        int at = -1;
        // The highest stack entry of the same class is kept, so with duplicates CLEAR_TOP targets
        // the topmost one.
        for (int i = 0; i < stack.size(); i++) if (stack.get(i).get().getClass().getName().equals(name)) at = i;
        if (at >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.size() > at + 1) drop(stack.size() - 1);
            // With SINGLE_TOP as well, the existing instance stays and receives the intent through
            // onNewIntent; otherwise it is destroyed and a fresh one is built below.
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                stack.get(at).newIntent(intent);
                return;
            }
            drop(at);
        }
        // The old top is only paused here; sync stops it later, once the new activity is resumed
        // on top.
        if (!stack.isEmpty() && states.get(stack.size() - 1) == 2) {
            stack.get(stack.size() - 1).pause();
            states.set(stack.size() - 1, 1);
        }
        ActivityController<? extends Activity> started =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).create();
        // An activity finished in onCreate (a gate) gets no onStart/onResume, as on a device.
        if (started.get().isFinishing()) {
            started.destroy();
            return;
        }
        // Completes the lifecycle a device runs for a new activity, up to window focus, so code
        // that waits for focus acts as on screen.
        started.start().postCreate(null).resume().visible().windowFocusChanged(true);
        stack.add(started);
        states.add(2);
    }

    private void drop(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int state = states.remove(index);
        // Runs only the lifecycle calls the entry still needs: a resumed one is paused, stopped
        // and destroyed, a stopped one only destroyed.
        if (state == 2) controller.pause();
        if (state >= 1) controller.stop();
        controller.destroy();
    }

    /** Follows started and finished activities until the stack is stable, its top resumed. */
    private void sync() throws ClassNotFoundException {
        // Repeats until a pass starts nothing, drops nothing and resumes nothing, since each of
        // these can start or finish further activities.
        for (boolean changed = true; changed; ) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                launch(next);
                continue;
            }
            changed = false;
            // Walks from the top down, so removing index i does not shift the entries still to be
            // checked.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    drop(i);
                    changed = true;
                }
            }
            for (int i = 0; i < stack.size(); i++) {
                if (i < stack.size() - 1 && states.get(i) == 1) {
                    stack.get(i).stop();
                    states.set(i, 0);
                } else if (i == stack.size() - 1 && states.get(i) != 2) {
                    // A stopped top entry is restarted before it is resumed, as when the user
                    // returns to it.
                    if (states.get(i) == 0) stack.get(i).restart();
                    stack.get(i).resume().windowFocusChanged(true);
                    states.set(i, 2);
                    changed = true;
                }
            }
        }
        // Robolectric's Activity.getCurrentFocus() answers a field of its own; keep it the real focus.
        if (top() != null) shadowOf(top()).setCurrentFocus(top().getWindow().getDecorView().findFocus());
    }

    /** Runs the main looper, its clock too (polls, timers), and background work until the screen is quiet. */
    private void settle() throws Exception {
        // Gives up after 30 s of real time, so a screen that keeps changing cannot hang the run.
        long deadline = System.currentTimeMillis() + 30_000;
        String last = null;
        // Quiet means 25 passes in a row with identical text and no running pool thread, which is
        // at least 25 × 40 ms = 1 s of real time and 25 × 200 ms = 5 s of looper time.
        for (int quiet = 0; quiet < 25 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            sync();
            Thread.sleep(40);
            String now = describe();
            // pool-… is the default thread name of Executors' workers; one still running means
            // background work may yet change the screen.
            boolean busy = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("pool-") && t.getState() == Thread.State.RUNNABLE);
            quiet = now.equals(last) && !busy ? quiet + 1 : 0;
            last = now;
        }
    }

    // ---- what the user does, on the top activity or the dialog it shows ----

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog already dismissed, so only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        if (top() == null) throw new IllegalStateException("no activity: the app is closed");
        // A showing dialog's window takes input and text before its activity, as it covers the
        // activity on a device.
        return (dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView();
    }

    private void tap(String text) {
        View view = find(root(), text);
        if (view == null) throw new IllegalStateException("nothing on screen shows \"" + text + "\"");
        // A finger on a label presses the nearest clickable view under it, the label or a parent.
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
    }

    private static View find(View view, String text) {
        // Hidden views and their subtrees are skipped; the first match in depth-first order wins,
        // content description checked before text.
        if (!view.isShown()) return null;
        CharSequence description = view.getContentDescription();
        if (description != null && description.toString().contains(text)) return view;
        if (view instanceof TextView label && label.getText().toString().contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            View match = find(group.getChildAt(i), text);
            if (match != null) return match;
        }
        return null;
    }

    /** Key down and up; an unhandled D-pad key moves the focus, as the view root does. */
    private void key(String name) {
        // Names are KeyEvent's constants without the KEYCODE_ prefix, such as DPAD_DOWN, BACK or
        // ENTER.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        View root = root();
        Window.Callback target = dialog() != null ? dialog() : top();
        // Events go through the window callback, so the activity's or dialog's own key handling
        // and the focused view see them first.
        boolean handled = target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        handled |= target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = switch (name) {
            case "DPAD_UP" -> View.FOCUS_UP;
            case "DPAD_DOWN" -> View.FOCUS_DOWN;
            case "DPAD_LEFT" -> View.FOCUS_LEFT;
            case "DPAD_RIGHT" -> View.FOCUS_RIGHT;
            default -> 0;
        };
        View focus = root.findFocus();
        // Focus moves only when neither key event was consumed, the key is a D-pad direction and
        // some view already has focus.
        View next = handled || direction == 0 || focus == null ? null : focus.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    private void type(String text) {
        View focus = root().findFocus();
        // onCheckIsTextEditor rules out plain labels, so typing needs a focused editable field;
        // the text is appended after what is already there.
        if (!(focus instanceof TextView field) || !field.onCheckIsTextEditor()) throw new IllegalStateException("no field has focus");
        field.append(text);
    }

    /** What the user does on their phone: reads the code on screen and confirms it on the pairing page. */
    private void pair(String email) {
        for (TextView view : TestSupport.texts(root())) {
            String code = view.getText().toString();
            if (view.isShown() && code.matches("[A-Z0-9]{6}")) {
                // Sends the code and the email, with @ percent-encoded, as a form to the pairing
                // page through TestSupport, standing in for the user's phone.
                int status = TestSupport.post("https://pairing.oqee.net/", "code=" + code + "&email=" + email.replace("@", "%40"));
                System.out.println("  pairing page: code " + code + " for " + email + " -> HTTP " + status);
                return;
            }
        }
        throw new IllegalStateException("no pairing code on screen");
    }

    // ---- Android Auto: a car's media browser bound to the app's library service ----

    private void auto(String query) throws Exception {
        ComponentName name = new ComponentName(app, AutoMediaService.class);
        ServiceController<AutoMediaService> service = Robolectric.buildService(AutoMediaService.class).create();
        // Routes bindService for the service's component name to the binder it returned, so the
        // MediaBrowser connects to this in-process instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name)));
        MediaBrowser car = TestSupport.await(new MediaBrowser.Builder(app, new SessionToken(app, name)).buildAsync());
        try {
            LibraryResult<MediaItem> root = TestSupport.await(car.getLibraryRoot(null));
            System.out.println("  auto root: " + (root.value == null ? error(root) : label(root.value)));
            if (root.value == null) return;
            String channel = null;
            // Children are requested as one page of up to 200 items, here and for each folder
            // below.
            ImmutableList<MediaItem> folders = items("  root's folders", car.getChildren(root.value.mediaId, 0, 200, null));
            for (MediaItem folder : folders) {
                if (!Boolean.TRUE.equals(folder.mediaMetadata.isBrowsable)) continue;
                for (MediaItem item : items("  folder " + label(folder), car.getChildren(folder.mediaId, 0, 200, null))) {
                    // The first playable item found in any browsable folder becomes the channel to
                    // play.
                    if (channel == null && Boolean.TRUE.equals(item.mediaMetadata.isPlayable)) channel = item.mediaId;
                }
            }
            // search only announces that results exist; getSearchResult then fetches them.
            TestSupport.await(car.search(query, null));
            items("  search \"" + query + "\"", car.getSearchResult(query, 0, 50, null));
            car.setMediaItem(new MediaItem.Builder().setMediaId(channel).build());
            car.prepare();
            car.play();
            // settle lets playback start on the main looper before the queue and any player error
            // are read back.
            settle();
            System.out.println("  play " + channel + ": queue of " + car.getMediaItemCount()
                    + (car.getPlayerError() == null ? "" : ", player error: " + car.getPlayerError().getMessage()));
            for (int i = 0; i < car.getMediaItemCount(); i++) {
                System.out.println((i == car.getCurrentMediaItemIndex() ? "  current " : "    ") + label(car.getMediaItemAt(i)));
            }
            for (SessionCommand command : car.getAvailableSessionCommands().commands) {
                // Every custom command whose action contains FAVORITE is sent once, then the
                // favourite folders are listed again to show its effect.
                if (command.customAction.contains("FAVORITE")) {
                    int result = TestSupport.await(car.sendCustomCommand(command, Bundle.EMPTY)).resultCode;
                    System.out.println("  " + command.customAction + ": " + (result == SessionResult.RESULT_SUCCESS ? "success" : "error " + result));
                }
            }
            for (MediaItem folder : folders) {
                if (folder.mediaId.contains("favorite")) items("  then " + folder.mediaMetadata.title, car.getChildren(folder.mediaId, 0, 200, null));
            }
        } finally {
            // The browser is released and the service destroyed even when a step throws, so no car
            // connection stays bound afterwards.
            car.release();
            service.destroy();
        }
    }

    private static ImmutableList<MediaItem> items(String header,
            ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> future) throws Exception {
        LibraryResult<ImmutableList<MediaItem>> result = TestSupport.await(future);
        System.out.println(header + ":" + (result.value == null ? " " + error(result) : ""));
        // A failed result is printed and treated as an empty list, so the run goes on.
        ImmutableList<MediaItem> items = result.value == null ? ImmutableList.of() : result.value;
        for (MediaItem item : items) System.out.println("    " + label(item));
        return items;
    }

    private static String label(MediaItem item) {
        return item.mediaMetadata.title + (item.mediaMetadata.subtitle == null ? "" : " — " + item.mediaMetadata.subtitle)
                + " [" + item.mediaId + "]";
    }

    private static String error(LibraryResult<?> result) {
        StringBuilder text = new StringBuilder("error " + result.resultCode);
        if (result.sessionError == null) return text.toString();
        text.append(" \"").append(result.sessionError.message).append('"');
        Bundle extras = result.sessionError.extras;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // A PendingIntent in the error extras is shown as the activity it opens, read from
            // Robolectric's saved intent; keys are cut to their last dotted segment.
            if (value instanceof PendingIntent intent) value = "opens " + shadowOf(intent).getSavedIntent().getComponent().getShortClassName();
            text.append(", ").append(key.substring(key.lastIndexOf('.') + 1)).append(" = ").append(value);
        }
        return text.toString();
    }

    // ---- what the screen shows ----

    private String describe() {
        if (top() == null) return "(no activity: the app is closed)";
        StringBuilder text = new StringBuilder(top().getClass().getSimpleName() + (dialog() != null ? " + dialog" : ""));
        View focus = root().findFocus();
        for (TextView view : TestSupport.texts(root())) {
            if (view.isShown() && view.getText().length() > 0) {
                // Newlines are flattened so each view takes one line, and the focused text view is
                // marked.
                text.append("\n  ").append(view == focus ? "[focus] " : "").append(view.getText().toString().replace('\n', ' '));
            }
        }
        // A focused view that is not text is named by its content description, or by its class
        // when it has none.
        if (focus != null && !(focus instanceof TextView)) {
            text.append("\n  [focus] ").append(focus.getContentDescription() != null
                    ? focus.getContentDescription() : focus.getClass().getSimpleName());
        }
        return text.toString();
    }

    /** Settles, prints the screen and saves it as a PNG (the dialog drawn over its dimmed activity). */
    private void report(String step) throws Exception {
        // Settles first, so the printed text and the picture both show the steady screen.
        settle();
        String screen = describe();
        if (top() != null) {
            DisplayMetrics display = top().getResources().getDisplayMetrics();
            Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            View decor = top().getWindow().getDecorView();
            // The decor is measured and laid out at the full display size before drawing, so the
            // bitmap covers the whole screen.
            decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, display.widthPixels, display.heightPixels);
            decor.draw(canvas);
            if (dialog() != null) {
                View window = root();
                // 0x99000000 is black at alpha 0x99 = 153 of 255, about 60% dimming; the dialog
                // window is then drawn centred over it.
                canvas.drawColor(0x99000000);
                canvas.translate((display.widthPixels - window.getWidth()) / 2f, (display.heightPixels - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            // Named from the step counter and the top activity, for example 03-MainActivity.png.
            File file = new File(screens, String.format("%02d-%s.png", shot, top().getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            screen += "\n  -> " + file;
        }
        // shot goes up only here, after the file is named, so a PNG and its printed step share one
        // number, and the count still advances when no activity is left.
        System.out.println(String.format("== %02d %s: %s", shot++, step, screen));
    }
}
