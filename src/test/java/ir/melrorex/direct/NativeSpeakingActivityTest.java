/*
 * Drives the speaking practice screen end to end. It opens a deep link carrying a session token,
 * lets the screen load the session from the JSON served by StandInServer, then plays the user's
 * part through Robolectric shadows: the permission result, recognizer results or errors,
 * text-to-speech readiness and media playback. Each test writes its own sessions.json through
 * Host.serve before opening the screen. fetchSession then reads the same session URL back, which
 * lets a test check what the screen saved, such as a completed score or a cancelled status.
 */
package ir.melrorex.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.StandInServer;

/**
 * Speaking practice by deep link, against the stand-in backend. The phone's recognizer, speech
 * and media player are Robolectric's shadows, driven as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSpeakingActivityTest {
    /**
     * The same token is the key in sessions.json, the value in the deep link and part of
     * SESSION_URL. A test that wants an unknown or malformed token must pass a different string to
     * open.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef.practice_token_for_the_speaking_tests";
    private static final String SESSION_URL = "https://vocabix.example/api/native-speaking/session/" + TOKEN + "/";
    private static final String PROMPT = "\"session_id\":\"s1\",\"prompt_text\":\"I'm going to the park\"";
    private static final String SAMPLE = "https://lexora.example/lessons/s1/native-media/?file=sample.mp3";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. It registers a service for RecognitionService.SERVICE_INTERFACE so
     * the platform reports a speech recognizer as available, and it marks US English as a
     * text-to-speech language so speaking the sample can succeed.
     */
    @Before
    public void phone() {
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    /**
     * Wraps the given JSON fields as the one session stored under TOKEN. For example,
     * sessions(PROMPT) yields an object whose TOKEN entry holds session_id s1 and the prompt text.
     */
    private static String sessions(String fields) {
        return "{\"" + TOKEN + "\":{" + fields + "}}";
    }

    /**
     * Waits until the screen either finishes or stops showing its connecting label, which means
     * the session load has ended. Only a live screen gets the text-to-speech init callback; a
     * finished one has nothing left to initialise.
     */
    private static Activity open(String token) throws Exception {
        Activity screen = Host.open("melrorex://speaking/record?token=" + Uri.encode(token));
        Host.idleUntil(() -> screen.isFinishing() || Host.shown(screen, "در حال اتصال...") == null);
        if (!screen.isFinishing()) {
            // The phone's speech engine reports that it is ready.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        return screen;
    }

    private static void click(Activity screen, String label) {
        TextView view = Host.shown(screen, label);
        assertNotNull(label, view);
        assertTrue(label, view.isEnabled());
        view.performClick();
    }

    /**
     * Taps the record button, then answers the runtime permission request that
     * Activity.requestPermissions starts as an activity for result. The result intent carries the
     * same extras the platform returns, so the screen's onRequestPermissionsResult sees a grant or
     * a denial.
     */
    private static void record(Activity screen, boolean grant) {
        click(screen, "بزن و جمله را بگو");
        // The user answers the system's permission request.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is applied to the shadow before the result is delivered, so any check of the
        // permission made while handling the result agrees with the reported answer.
        if (grant) shadowOf(screen).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.RECORD_AUDIO})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /**
     * Delivers one recognized sentence with one confidence score to the latest recognizer, the way
     * a finished listening session reports. Idling the main looper then runs the UI updates the
     * screen posts for the score.
     */
    private static void recognized(String text, float confidence) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {confidence});
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the error stream for any status of 400 or above, so a JSON error body still parses
     * instead of getInputStream throwing.
     */
    private static JSONObject fetchSession() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SESSION_URL).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void recordsScoresSavesAndConfirmCloses() throws Exception {
        Host.serve("sessions.json", sessions(PROMPT + ",\"translation_text\":\"به پارک می\u200cروم\""));
        Activity screen = open(TOKEN);
        assertNotNull(Host.shown(screen, "I'm going to the park"));
        assertNotNull(Host.shown(screen, "به پارک می\u200cروم"));

        record(screen, true);
        assertNotNull(Host.shown(screen, "در حال گوش دادن..."));
        // The recognized text differs from the prompt by a contraction and by a for the. The
        // screen is expected to score it 81 out of 100 with its matching label, show the text, and
        // list five of six words as correct with those two words singled out.
        recognized("I am going to a park", 0.6f);

        assertNotNull(Host.shown(screen, "۸۱ از ۱۰۰ — خوب و قابل‌فهم"));
        assertNotNull(Host.shown(screen, "I am going to a park"));
        assertNotNull(Host.shown(screen, "کلمات درست: ۵ از ۶\nنیاز به تمرین: the\nاضافه: a"));
        // Saving runs in the background, so the test waits for the ready label before reading the
        // session back and finding it completed with the same score, label and text.
        assertTrue(Host.idleUntil(() -> Host.shown(screen, "نتیجه آماده است") != null));
        JSONObject saved = fetchSession();
        assertEquals("completed", saved.getString("status"));
        assertEquals(81, saved.getInt("evaluation_score"));
        assertEquals("خوب و قابل‌فهم", saved.getString("evaluation_label"));
        assertEquals("I am going to a park", saved.getString("recognized_text"));

        click(screen, "تأیید و ادامه");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sessionLoadFailuresShowTheirMessage() throws Exception {
        // expires_at is set to 1, a time long past, so loading TOKEN below must report expiry.
        Host.serve("sessions.json", sessions(PROMPT + ",\"expires_at\":1"));
        // This token differs from TOKEN only in letter case; the screen rejects it with a toast
        // and finishes instead of showing an error on screen.
        assertTrue(open("0123456789ABCDEF0123456789ABCDEF.practice_token_for_the_speaking_tests").isFinishing());
        assertEquals("درخواست ارزیابی معتبر نیست.", ShadowToast.getTextOfLatestToast());

        Activity expired = open(TOKEN);
        assertNotNull(Host.shown(expired, "این ارزیابی منقضی شده است؛ به سؤال برگرد و دوباره تلاش کن."));
        // With an expired session the record button stays visible but disabled, so no recording
        // can start.
        assertFalse(Host.shown(expired, "بزن و جمله را بگو").isEnabled());

        // A session with no prompt_text yields the incomplete-question message instead of a
        // prompt.
        Host.serve("sessions.json", sessions("\"session_id\":\"s1\""));
        assertNotNull(Host.shown(open(TOKEN), "اطلاعات سؤال کامل نیست. به وکابیکس برگرد و دوباره تلاش کن."));

        // An empty data folder has no sessions.json, so the first load fails with the connection
        // error. The test then writes the file, serves the folder again and taps retry, and the
        // prompt appears without reopening the screen.
        File data = Host.serve();
        Activity unknown = open(TOKEN);
        assertNotNull(Host.shown(unknown, "اتصال برقرار نشد"));
        Files.write(new File(data, "sessions.json").toPath(), sessions(PROMPT).getBytes(StandardCharsets.UTF_8));
        StandInServer.serve(data);
        click(unknown, "تلاش مجدد");
        assertTrue(Host.idleUntil(() -> Host.shown(unknown, "I'm going to the park") != null));
    }

    @Test
    public void samplePlaysClippedMediaElseSpeaks() throws Exception {
        Host.serve("sessions.json", sessions(PROMPT + ",\"sample_text\":\"Going to the park\",\"sample_url\":\"" + SAMPLE
            + "\",\"sample_start_ms\":1000,\"sample_end_ms\":3000"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SAMPLE)), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        Activity screen = open(TOKEN);
        click(screen, "نمونه");
        assertNotNull(Host.shown(screen, "در حال پخش نمونه..."));
        // The sample is clipped from 1000 to 3000 ms, so it lasts 2000 ms. After 1900 ms the
        // finished label must not be shown yet; after 200 ms more, 2100 ms in total, it must be.
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertTrue(Host.shown(screen, "نمونه تمام شد") == null);
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertNotNull(Host.shown(screen, "نمونه تمام شد"));

        // Without sample_url the sample button speaks sample_text through text-to-speech instead.
        Host.serve("sessions.json", sessions(PROMPT + ",\"sample_text\":\"Going to the park\""));
        click(open(TOKEN), "نمونه");
        assertEquals("Going to the park", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Registering an exception for the sample's data source makes media preparation fail. With
        // no sample_text in this session, the screen falls back to speaking the prompt text
        // itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(SAMPLE)), new IOException("unsupported"));
        Host.serve("sessions.json", sessions(PROMPT + ",\"sample_url\":\"" + SAMPLE + "\""));
        click(open(TOKEN), "نمونه");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("I'm going to the park", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void permissionDeniedShowsSettingsAndRecognizerFailuresAllowRetry() throws Exception {
        Host.serve("sessions.json", sessions(PROMPT));
        Activity screen = open(TOKEN);
        // A denied permission shows the microphone-required message and a button labelled for the
        // microphone permission, which the test name describes as opening settings.
        record(screen, false);
        assertNotNull(Host.shown(screen, "مجوز میکروفون لازم است"));
        assertNotNull(Host.shown(screen, "مجوز میکروفون"));

        record(screen, true);
        // A network error from the recognizer shows its own message and leaves the retry button
        // usable.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertNotNull(Host.shown(screen, "اتصال اینترنت برای ارزیابی برقرار نیست."));

        click(screen, "دوباره تلاش کن");
        // After retrying, no result arrives at all. Advancing the clock 22 seconds lets the
        // screen's listening timeout fire, so it reports that no clear sentence was recognized and
        // enables retry again.
        shadowOf(Looper.getMainLooper()).idleFor(22, TimeUnit.SECONDS);
        assertNotNull(Host.shown(screen, "جمله واضح تشخیص داده نشد."));
        assertTrue(Host.shown(screen, "دوباره تلاش کن").isEnabled());
    }

    @Test
    public void storedResultShowsAndConfirmJustCloses() throws Exception {
        // A session already completed with score 72 shows that stored result when opened.
        // Confirming only closes the screen; the test records nothing new.
        Host.serve("sessions.json", sessions(PROMPT + ",\"status\":\"completed\",\"evaluation_score\":72,\"evaluation_label\":\"Good\""));
        Activity screen = open(TOKEN);
        assertNotNull(Host.shown(screen, "۷۲ از ۱۰۰ — Good"));
        click(screen, "تأیید و ادامه");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unsavedResultOffersRetryAndLeavingIsRecordedAsCancelled() throws Exception {
        File data = Host.serve("sessions.json", sessions(PROMPT));
        Activity screen = open(TOKEN);
        record(screen, true);
        // The server is stopped before the result arrives, so saving the score fails. The screen
        // then asks for confirmation instead of reporting the result as ready.
        StandInServer.stop();
        recognized("I'm going to the park", 0.9f);
        assertTrue(Host.idleUntil(() -> Host.shown(screen, "نتیجه آماده است؛ برای ادامه تأیید کن.") != null));

        click(screen, "تأیید و ادامه");
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("نتیجه ثبت نشد", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The negative button of the unsaved-result dialog keeps the screen open, which lets the
        // test try leaving by the close button next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        StandInServer.serve(data);
        // Clearing the recorded dialogs makes getLatestAlertDialog return only the dialog that the
        // close button opens.
        ShadowAlertDialog.reset();
        click(screen, "بستن");
        assertEquals("نتیجه هنوز ثبت نشده است.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Confirming the leave finishes the screen. With the server back up, the session is then
        // marked cancelled in the background, so the check polls until the status reads cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // fetchSession can throw while the server is not yet answering; the lambda treats that as
        // not yet cancelled so polling continues.
        assertTrue(Host.idleUntil(() -> {
            try {
                return "cancelled".equals(fetchSession().optString("status"));
            } catch (Exception error) {
                return false;
            }
        }));
    }

    @Test
    public void startPurgesOnlyStaleSpeakingFiles() throws Exception {
        Host.serve("sessions.json", sessions(PROMPT));
        File[] files = {
            new File(app.getNoBackupFilesDir(), "speaking/old.pcm"), new File(app.getNoBackupFilesDir(), "speaking/new.pcm"),
            new File(app.getCacheDir(), "speaking_eval/old.wav"), new File(app.getCacheDir(), "speaking_eval/new.wav")};
        for (File file : files) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            // Backdates only the old files by 49 hours; the new ones keep the current time.
            if (file.getName().startsWith("old")) file.setLastModified(System.currentTimeMillis() - 49L * 3600_000L);
        }
        open(TOKEN);
        // The order is old and new recording, then old and new evaluation file. The expected
        // false, true, false, true means opening the screen deletes the 49-hour-old files in both
        // folders and keeps the fresh ones.
        assertEquals("[false, true, false, true]",
            Arrays.toString(new boolean[] {files[0].exists(), files[1].exists(), files[2].exists(), files[3].exists()}));
    }
}
