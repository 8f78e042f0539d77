/*
 * Checks what a user sees on first start after a recording was cut off. The test fakes the
 * leftover state by writing activeUri and activeName, then runs the application's onCreate by hand
 * and expects exactly one file entry flagged interrupted. It then builds MainActivity and switches
 * tabs by clicking buttons found by their labels.
 */
package pl.gallavex.radiorecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends Harness {
    /**
     * Depth-first walk that includes the root itself, so callers can pass the decor view and get
     * every matching view below it in layout order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * Takes the first button whose text matches exactly; an AssertionError names the missing label
     * instead of a later null pointer.
     */
    static Button button(View root, String label) {
        for (Button b : views(root, Button.class)) if (b.getText().toString().equals(label)) return b;
        throw new AssertionError("Brak przycisku " + label);
    }

    /**
     * Only views that are actually shown count, so a tab that is hidden rather than removed still
     * reads as gone; text is matched as a substring.
     */
    static boolean shows(View root, String text) {
        for (TextView t : views(root, TextView.class)) if (t.isShown() && t.getText().toString().contains(text)) return true;
        return false;
    }

    @Test public void startRecoversInterruptedRecordingAndOpensTabs() {
        Store.prefs(app).edit().putString("activeUri", "content://media/external/audio/media/7").putString("activeName", "Doxa.mp3").commit();
        ((DoxaApp) app).onCreate();
        assertEquals(1, Store.files(app).length());
        assertTrue(Store.files(app).optJSONObject(0).optBoolean("interrupted"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(shows(root, "Radio Doxa"));
        button(root, "Nagrania").performClick();
        assertTrue(shows(root, "Moje nagrania"));
        assertTrue(shows(root, "Doxa.mp3"));
        button(root, "Więcej").performClick();
        assertTrue(shows(root, "Więcej możliwości"));
        // After switching to "Więcej", the recordings tab must no longer be visible.
        assertFalse(shows(root, "Moje nagrania"));
    }
}
