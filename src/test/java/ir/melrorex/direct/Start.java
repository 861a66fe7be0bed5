/*
 * Each pass hands the pending intent to Host.start, prints the activity it got, then waits with
 * Host.idleUntil until either some activity has been started or an alert dialog exists, and takes
 * the started intent, possibly null, as the next one. The walk therefore ends at a browser link,
 * at a screen that starts nothing further, or at a dialog, which is then described by its title,
 * message and visible buttons.
 */
package ir.melrorex.direct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/**
 * Starts the app in Robolectric as a phone's home screen does, through the MAIN/LAUNCHER intent,
 * with the stand-in backend serving stubs/sample; follows each screen it starts and prints where
 * it hands off. Not a test: the README's start command runs it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.serve(new File("stubs/sample"));
        Application app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        while (next != null) {
            ActivityController<? extends Activity> screen = Host.start(next);
            // A null controller from Host.start is taken to mean the intent leaves the app, so its
            // URI is printed as a browser hand-off and the run ends without looking for a dialog.
            if (screen == null) {
                System.out.println("opens in the browser: " + next.getDataString());
                return;
            }
            System.out.println("starts " + screen.get().getClass().getName() + (next.getData() == null ? "" : " with " + next.getDataString()));
            // Peeking leaves the intent queued for the next line to take; if a dialog comes up
            // first, that take gives null and the loop ends.
            Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
            next = shadowOf(app).getNextStartedActivity();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("hands off nowhere");
            return;
        }
        System.out.println("shows the dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) System.out.println("  button: " + button.getText());
        }
    }
}
