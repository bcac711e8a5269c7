/*
 * Test helpers that find views by the start of their text, or of their hint when the text is
 * empty, searching the showing dialogs from newest to oldest and then the activity window.
 * Robolectric runs work posted to the main thread only when the looper is idled. For this reason
 * tap and item idle after clicking, and waitFor idles between polls. question skips the screens
 * and writes a question straight into the active notebook.
 */
package tr.peltavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as its user does: finds what is shown by its text and taps it. */
final class Ui {
    /**
     * setup() takes the activity through create, start and resume and makes it visible.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for the app's worker threads, running what they post to the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to two minutes, idling before each check so results posted by
        // worker threads are delivered. On timeout it reports the latest alert dialog's message.
        long end = System.currentTimeMillis() + 120_000;
        while (idleAnd(done)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; last message: " + message());
            Thread.sleep(20);
        }
    }

    private static boolean idleAnd(BooleanSupplier done) { idle(); return !done.getAsBoolean(); }

    /** The open windows, the newest dialog first. */
    static List<View> windows(MainActivity app) {
        List<View> out = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are walked from last shown to first, and only those still showing are added.
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) out.add(dialogs.get(i).getWindow().getDecorView());
        out.add(app.getWindow().getDecorView());
        return out;
    }

    static <T extends View> T find(MainActivity app, Class<T> type, String text) {
        for (View window : windows(app)) {
            // The first window with a match wins, so an open dialog shadows views with the same
            // text in the activity behind it.
            T found = find(window, type, text);
            if (found != null) return found;
        }
        throw new AssertionError("not shown: " + text);
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // With a non-null text only TextViews can match, and only by prefix. A null text matches
        // any view of the type. Each view is checked before its children, depth first.
        if (type.isInstance(view) && (text == null || view instanceof TextView && (((TextView) view).getText().toString().startsWith(text)
                || ((TextView) view).getText().length() == 0 && String.valueOf(((TextView) view).getHint()).startsWith(text)))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static boolean shows(MainActivity app, String text) {
        // Even with View.class, only TextViews (buttons included) can match here, because the text
        // test needs a TextView.
        for (View window : windows(app)) if (find(window, View.class, text) != null) return true;
        return false;
    }

    static void tap(MainActivity app, String text) {
        // Matching is by prefix, so "Yazdır" clicks the first button in the newest window whose
        // label starts with it.
        find(app, Button.class, text).performClick();
        idle();
    }

    /**
     * Sets the text without idling the looper, unlike tap.
     */
    static void type(MainActivity app, String hint, String text) { find(app, EditText.class, hint).setText(text); }

    /** The views of a type in the newest window, in order. */
    static <T extends View> List<T> all(MainActivity app, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Only the newest window is collected, in depth-first order, so spinner and button indexes
        // in the tests follow the layout of the open dialog or screen.
        collect(windows(app).get(0), type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
    }

    /** A question filed straight into the active notebook, its photo saved under a new hex name. */
    static JSONObject question(MainActivity app, Bitmap photo, String subject, String answer) throws Exception {
        // A random UUID without dashes, plus .png, names the photo file and also serves as the
        // question's id.
        String name = UUID.randomUUID().toString().replace("-", "") + ".png";
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name))) { photo.compress(Bitmap.CompressFormat.PNG, 100, out); }
        JSONObject q = MainActivity.obj(new Object[]{"id", name, "file", name, "subject", subject, "answer", answer});
        app.notebook().getJSONArray("questions").put(q);
        app.save(); app.home();
        return q;
    }

    static Bitmap page(int width, int height, int paper) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(paper);
        return page;
    }

    static void item(int index) {
        // Clicks the item at index in the latest alert dialog's list, then idles so its handler
        // runs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    static String message() { return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }
}
