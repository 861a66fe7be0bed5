package ir.melrorex.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/** The update check at start, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckActivityTest {
    /**
     * The installed version is 9, so a latest code of 9 means nothing newer, 10 an optional
     * update, and a minimum of 10 a forced one.
     */
    private static final String HOME = "https://lexora.example/app/?apk_version_code=9&apk_version_name=1.0.8";
    private static final String UPDATE_URL = "https://lexora.example/download/lexora.apk";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds release.json for the direct_apk channel; texts is spliced in raw, so it must be empty
     * or begin with a comma.
     */
    private static String release(int latest, int min, String texts) {
        return "{\"direct_apk\":{\"latest_version_code\":" + latest + ",\"latest_version_name\":\"1.1.0\",\"min_version_code\":"
            + min + ",\"update_url\":\"" + UPDATE_URL + "\"" + texts + "}}";
    }

    private Activity startFromHomeScreen() throws Exception {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Activity activity = Host.start(home).get();
        assertTrue(activity instanceof UpdateCheckActivity);
        return activity;
    }

    /**
     * Taking the intent removes it from the queue, so a later getNextStartedActivity sees only
     * newer starts.
     */
    private Intent awaitStarted() throws Exception {
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private AlertDialog awaitDialog() throws Exception {
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertOpensWebApp(Intent started) {
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(HOME, started.getDataString());
    }

    @Test
    public void noNewerReleaseOpensWebAppAndSkipsServerForFifteenMinutes() throws Exception {
        Host.serve("release.json", release(9, 1, ""));
        Activity first = startFromHomeScreen();
        assertOpensWebApp(awaitStarted());
        assertTrue(first.isFinishing());

        // A newer release now stands on the server, but the second start does not ask it.
        Host.serve("release.json", release(10, 1, ""));
        // Read without waiting: with the server skipped, the web app intent is expected to be
        // queued as soon as the start returns.
        startFromHomeScreen();
        assertOpensWebApp(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionalReleasePromptsWithServerTextsAndLaterIsRemembered() throws Exception {
        Host.serve("release.json", release(10, 1, ",\"title\":\"Lexora 1.1\",\"message\":\"Faster lessons\",\"button_text\":\"Get it\",\"prompt_interval_hours\":2"));
        startFromHomeScreen();
        AlertDialog dialog = awaitDialog();
        assertEquals("Lexora 1.1", shadowOf(dialog).getTitle());
        assertEquals("Faster lessons", shadowOf(dialog).getMessage());
        assertEquals("Get it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("بعداً", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The negative button must both open the web app and, as the second start shows, keep the
        // same release from prompting again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertOpensWebApp(awaitStarted());

        // Clears the first dialog so the null check below can only see a dialog from the second
        // start.
        ShadowAlertDialog.reset();
        startFromHomeScreen();
        assertOpensWebApp(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forcedReleaseCanOnlyOpenUpdateUrl() throws Exception {
        Host.serve("release.json", release(11, 10, ""));
        Activity activity = startFromHomeScreen();
        AlertDialog dialog = awaitDialog();
        assertEquals("به\u200cروزرسانی ضروری لکسورا", shadowOf(dialog).getTitle());
        assertEquals("برای ادامه استفاده، نسخه جدید لکسورا را نصب کن.", shadowOf(dialog).getMessage());
        // A forced update hides the later button and can't be cancelled, leaving the update URL as
        // the only way on.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent opened = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(UPDATE_URL, opened.getDataString());
        // After the browser intent nothing else is started, so the web app is not reached past a
        // forced update.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverErrorOpensWebApp() throws Exception {
        Host.serve("release.json", "{ not json");
        startFromHomeScreen();
        assertOpensWebApp(awaitStarted());
    }

    @Test
    public void unreachableServerOpensWebApp() throws Exception {
        // With the listener stopped the check can't connect at all, and the web app must open all
        // the same.
        StandInServer.stop();
        startFromHomeScreen();
        assertOpensWebApp(awaitStarted());
    }
}
