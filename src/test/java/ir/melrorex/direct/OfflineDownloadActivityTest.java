package ir.melrorex.direct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Offline lesson download by deep link, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadActivityTest {
    private static final String DONE = "دانلود کامل شد";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The data folder served for the current test. Files written under its media folder become
     * downloadable through source().
     */
    private File served;

    @Before
    public void setUp() throws Exception {
        served = Host.serve();
        freeSpace(100 * 1024 * 1024);
    }

    /** The phone's free storage where lessons are kept. */
    static void freeSpace(int bytes) {
        // Integer division rounds the byte count down to whole blocks. Free and available blocks
        // are both that count, and the total is 1000 blocks more so that total always exceeds free
        // space.
        int blocks = bytes / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), blocks + 1000, blocks, blocks);
    }

    /**
     * Fills the array with (i * 31 + seed) truncated to a byte, so i = 1 with seed 1 gives 32, and
     * values wrap every 256. Different seeds give different bytes, which lets a replaced file be
     * told apart from the old one.
     */
    private static byte[] lesson(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + seed);
        return bytes;
    }

    /**
     * appendQueryParameter percent-encodes every value, so a source URL that already contains a
     * query or encoded characters arrives intact as one parameter. The title is always Lesson
     * followed by the lesson id.
     */
    static String link(String lesson, String version, String mime, String source, long bytes, String returnPath) {
        return new Uri.Builder().scheme("melrorex").authority("offline").path("/download")
            .appendQueryParameter("lesson", lesson).appendQueryParameter("title", "Lesson " + lesson)
            .appendQueryParameter("version", version).appendQueryParameter("mime", mime)
            .appendQueryParameter("source", source).appendQueryParameter("bytes", String.valueOf(bytes))
            .appendQueryParameter("return", returnPath).build().toString();
    }

    static String source(String file) {
        return "https://lessonia.example/lessons/native-media/?file=" + file;
    }

    /** Downloads a lesson as the web app starts it, from a stand-in backend already serving. */
    static File download(File served, String lesson, String version, String mime, byte[] content) throws Exception {
        Files.write(new File(served, "media/" + lesson).toPath(), content);
        // The declared size is the content's real length, and /app/ is the return path.
        Activity screen = Host.open(link(lesson, version, mime, source(lesson), content.length, "/app/"));
        assertTrue(Host.idleUntil(() -> Host.shown(screen, DONE) != null));
        // getCachedFile is looked up with the screen as its context. Both download tests and the
        // player tests rely on it returning the stored copy once the done label shows.
        return OfflineMediaStore.getCachedFile(screen, lesson);
    }

    private Activity awaitShown(String link, String text) throws Exception {
        Activity screen = Host.open(link);
        assertTrue(screen instanceof OfflineDownloadActivity);
        assertTrue(text, Host.idleUntil(() -> Host.shown(screen, text) != null));
        return screen;
    }

    @Test
    public void downloadsThroughRedirectThenReturnsToWebApp() throws Exception {
        byte[] content = lesson(300_000, 1);
        // The file name contains a space, while the source refers to it as unit%203.mp3. The
        // screen must request that encoded name so the server finds the file with the space.
        Files.write(new File(served, "media/unit 3.mp3").toPath(), content);
        Activity screen = awaitShown(link("L3", "v1", "audio/mpeg", source("unit%203.mp3"), content.length, "/app/course/3/"), DONE);

        assertNotNull(Host.shown(screen, "۱۰۰٪"));
        File stored = OfflineMediaStore.getCachedFile(app, "L3");
        // Stored lessons live in the offline_lessons folder under the no-backup files directory,
        // not in the cache.
        assertEquals(new File(app.getNoBackupFilesDir(), "offline_lessons"), stored.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
        assertEquals("v1", OfflineMediaStore.getVersion(app, "L3"));
        assertEquals("audio/mpeg", OfflineMediaStore.getMime(app, "L3", ""));
        Map<String, ?> index = app.getSharedPreferences("melrorex_offline_media", 0).getAll();
        // The index preferences must hold the stored file name, the title and the byte count as a
        // long.
        assertTrue(index.containsValue(stored.getName()) && index.containsValue("Lesson L3") && index.containsValue((long) content.length));

        Host.shown(screen, "بازگشت به لسونیا").performClick();
        String callback = "https://lessonia.example/app/course/3/?native_download=success&native_lesson=L3&native_version=v1";
        Intent back = shadowOf(app).getNextStartedActivity();
        // The return goes through UpdateCheckActivity with the return path resolved against the
        // web app host and the download outcome, lesson and version as query parameters.
        assertEquals(UpdateCheckActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(callback, back.getDataString());
        assertTrue(screen.isFinishing());

        // Starting that intent makes UpdateCheckActivity start another screen after background
        // work. Starting that one in turn forwards the callback URL with the launcher's three apk
        // parameters appended.
        Host.start(back);
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Host.start(shadowOf(app).getNextStartedActivity());
        assertEquals(callback + "&apk_channel=direct_apk&apk_version_code=9&apk_version_name=1.0.8",
            shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameVersionIsKeptAndNewVersionReplacesOldFile() throws Exception {
        File first = download(served, "L4", "v1", "audio/mpeg", lesson(1000, 2));
        // Deleting the served file leaves only the stored copy for the same version to satisfy the
        // next request. The declared size of 0 and the protocol-relative return path then fall
        // back to /app/ on the web app host.
        new File(served, "media/L4").delete();

        // The server has no file now: only a kept copy can succeed.
        Activity again = awaitShown(link("L4", "v1", "audio/mpeg", source("L4"), 0, "//elsewhere.example/"), DONE);
        Host.shown(again, "بازگشت به لسونیا").performClick();
        assertEquals("https://lessonia.example/app/?native_download=success&native_lesson=L4&native_version=v1",
            shadowOf(app).getNextStartedActivity().getDataString());

        byte[] second = lesson(2000, 3);
        File replaced = download(served, "L4", "v2", "video/mp4", second);
        assertFalse(first.exists());
        // A new version with a video/mp4 MIME type replaces the stored file: the old file is
        // removed and the new one is named with the .mp4 extension.
        assertTrue(replaced.getName().endsWith(".mp4"));
        assertArrayEquals(second, Files.readAllBytes(replaced.toPath()));
        assertEquals("v2", OfflineMediaStore.getVersion(app, "L4"));
    }

    @Test
    public void failuresShowTheirMessageAndRetryWorks() throws Exception {
        // The source file does not exist yet, so the screen shows the not-found message and a
        // failed status. Writing the file and tapping retry then completes the download without
        // reopening the screen.
        Activity missing = awaitShown(link("L5", "v1", "audio/mpeg", source("late.mp3"), 0, "/app/"), "فایل درس پیدا نشد.");
        assertNotNull(Host.shown(missing, "ناموفق"));
        Files.write(new File(served, "media/late.mp3").toPath(), lesson(500, 4));
        Host.shown(missing, "تلاش مجدد").performClick();
        assertTrue(Host.idleUntil(() -> Host.shown(missing, DONE) != null));

        // Appending expires=1 to the source query gives the server a long-past expiry, which the
        // screen reports as an expired link.
        awaitShown(link("L6", "v1", "audio/mpeg", source("late.mp3&expires=1"), 0, "/app/"),
            "لینک دانلود منقضی شده؛ به صفحه دوره برگرد و دوباره دانلود را بزن.");

        // With only about 4 MiB free, even a 500-byte lesson is refused for lack of space, so the
        // check demands more room than the declared size alone.
        freeSpace(4 * 1024 * 1024);
        awaitShown(link("L7", "v1", "audio/mpeg", source("late.mp3"), 500, "/app/"), "فضای خالی گوشی برای این درس کافی نیست.");
    }

    @Test
    public void invalidLinksOnlyOfferClose() throws Exception {
        // The three links are a plain-http source, a source on another host and an empty lesson
        // id. Each one shows the invalid-request message and a close button that finishes the
        // screen.
        for (String link : Arrays.asList(
                link("L8", "v1", "audio/mpeg", "http://lessonia.example/lessons/native-media/?file=a", 0, "/app/"),
                link("L8", "v1", "audio/mpeg", "https://elsewhere.example/lessons/native-media/?file=a", 0, "/app/"),
                link("", "v1", "audio/mpeg", source("a"), 0, "/app/"))) {
            Activity screen = awaitShown(link, "درخواست دانلود معتبر نیست.");
            Host.shown(screen, "بستن").performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void cancelByButtonOrBackReturnsAndLeavesNoPartialFile() throws Exception {
        // The 4,000,000-byte file keeps the transfer running long enough to be cancelled mid-way.
        Files.write(new File(served, "media/big.mp3").toPath(), lesson(4_000_000, 5));
        // Cancelled while the transfer starts: right after onCreate, before the screen is shown.
        OfflineDownloadActivity byButton = starting(link("L9", "v1", "audio/mpeg", source("big.mp3"), 0, "/app/"));
        // The screen has only been created and is not yet visible, so Host.shown, which requires
        // isShown, would find nothing. The loop therefore clicks the cancel label directly.
        for (TextView view : Host.views(byButton, TextView.class)) {
            if ("لغو".contentEquals(view.getText())) view.performClick();
        }
        assertCancelled("L9");
        starting(link("L10", "v1", "audio/mpeg", source("big.mp3"), 0, "/app/")).onBackPressed();
        assertCancelled("L10");

        // Waits for the background transfer to notice the cancel and remove its partial file
        // before checking that neither a part file nor a stored copy remains for either lesson.
        Thread.sleep(1500);
        for (String lesson : new String[] {"L9", "L10"}) {
            assertFalse(OfflineMediaStore.partFile(app, lesson).exists());
            assertNull(OfflineMediaStore.getCachedFile(app, lesson));
        }
    }

    private void assertCancelled(String lesson) {
        assertEquals("https://lessonia.example/app/?native_download=cancelled&native_lesson=" + lesson + "&native_version=v1",
            shadowOf(app).getNextStartedActivity().getDataString());
    }

    private static OfflineDownloadActivity starting(String link) {
        // Stops after create() so that the cancel lands while the transfer is starting, before
        // start and resume run.
        return Robolectric.buildActivity(OfflineDownloadActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
    }
}
