/*
 * Launches LauncherActivity with a web app URL as its data and reads the forwarded view intent
 * from the application shadow. The tests expect query values that are already present to be kept
 * in their order. They expect apk_channel=direct_apk to be appended when absent and the version
 * code and name to be appended when missing. The screen must finish whether or not it forwards
 * anything.
 */
package ir.melrorex.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the web app in the browser with the APK parameters. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch(Uri data) {
        Intent intent = new Intent(app, LauncherActivity.class).setData(data);
        // setup() runs create, start, resume and visible, so any forwarding done in those
        // callbacks has already happened when the assertions run.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    @Test
    public void opensWebAppWithChannelAddedAndGivenValuesKept() {
        Activity activity = launch(Uri.parse("https://lexora.example/app/?apk_version_code=7&apk_version_name=1.0.6"));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://lexora.example/app/?apk_version_code=7&apk_version_name=1.0.6&apk_channel=direct_apk",
            opened.getData().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addsMissingVersionParameters() {
        launch(Uri.parse("https://lexora.example/app/?apk_channel=play"));

        // The existing apk_channel=play is kept and not replaced by direct_apk. Only the two
        // missing version parameters are appended after it, with the build's values 9 and 1.0.8.
        assertEquals("https://lexora.example/app/?apk_channel=play&apk_version_code=9&apk_version_name=1.0.8",
            shadowOf(app).getNextStartedActivity().getData().toString());
    }

    @Test
    public void withoutUrlOnlyFinishes() {
        Activity activity = launch(null);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
