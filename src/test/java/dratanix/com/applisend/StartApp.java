/*
 * Launches the app as from the launcher, with the StandInServers test servers running, and prints
 * the visible text of the first MainActivity screen and of any open dialog. SplashScreen is built
 * with a launcher intent; once it starts another activity, MainActivity is built from that intent
 * and its view tree is walked.
 */
package dratanix.com.applisend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.StandInServers;

/**
 * Starts the app as its user does, from the launcher, with the stand-in servers up, and prints
 * what the screen then shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServers.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        // The splash screen starts the next activity asynchronously, so the loop polls every 100
        // ms; it has no timeout.
        while (shadowOf(splash).peekNextStartedActivity() == null) {
            Thread.sleep(100);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        // visible() attaches the window, so isShown and getGlobalVisibleRect in print report real
        // visibility.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        print(main.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== open dialog ==");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Hidden or off-screen views are skipped along with all their children, so only what the
        // user could see is printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view prints its hint in brackets, and line breaks are flattened so
            // each view prints on one line.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + (text.getHint() == null ? "" : text.getHint()) + "]";
            System.out.println(view.getClass().getSimpleName() + ": " + shown.replace("\r", "").replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
