/*
 * The start command (README): opens the real MainActivity under Robolectric, which is this app's
 * host here, with the default station pointed at the local stub server, and prints what each tab
 * shows.
 */
package pl.gallavex.radiorecorder;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public final class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Start extends Harness {
        @Test public void open() {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            for (String tab : new String[]{"Radio", "Nagrania", "Więcej"}) {
                AppStartTest.button(root, tab).performClick();
                System.out.println("=== " + tab + " ===");
                for (TextView t : AppStartTest.views(root, TextView.class))
                    if (t.isShown() && !t.getText().toString().isEmpty()) System.out.println(t.getText());
            }
        }
    }
}
