package ir.melrorex.direct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric as a phone's home screen does, through the MAIN/LAUNCHER intent,
 * follows each screen it starts and prints where it hands off. Not a test: the README's start
 * command runs it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        while (next != null) {
            ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
            if (target == null) {
                System.out.println("opens in the browser: " + next.getDataString());
                return;
            }
            System.out.println("starts " + target.activityInfo.name + (next.getData() == null ? "" : " with " + next.getDataString()));
            Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), next).setup();
            next = waitForHandOff(app);
        }
    }

    // Runs the main thread until the screen starts another one or shows a dialog.
    private static Intent waitForHandOff(Application app) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                ShadowAlertDialog shown = shadowOf(dialog);
                System.out.println("shows the dialog \"" + shown.getTitle() + "\": " + shown.getMessage());
                for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    TextView view = dialog.getButton(button);
                    if (view != null && view.getVisibility() == TextView.VISIBLE) System.out.println("  button: " + view.getText());
                }
                return null;
            }
            Thread.sleep(50);
        }
        System.out.println("hands off nowhere");
        return null;
    }
}
