package ir.melrorex.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Lesson playback by deep link, from the downloaded copy or the allowed stream. The platform
 * player decodes what the test registers, as a phone with the codec does.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerActivityTest {
    private static final String STREAM = "https://lexora.example/lessons/L1/native-media/?file=L1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * URI of the copy stored by the download in the before method; tests register it as decodable
     * or failing.
     */
    private Uri downloaded;

    @Before
    public void downloadLesson() throws Exception {
        // The download screen checks free space, so this setup needs the same 100 MiB report that
        // OfflineDownloadActivityTest's own setup provides.
        OfflineDownloadActivityTest.freeSpace(100 * 1024 * 1024);
        File file = OfflineDownloadActivityTest.download(Host.serve(), "L1", "v2", "audio/mpeg", new byte[] {1, 2, 3, 4});
        downloaded = Uri.fromFile(file);
    }

    private void decodable(Uri uri) {
        // Registers 60,000 ms of media with no preparation delay, so prepare succeeds at once and
        // playback positions advance with the looper clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    private static String play(String version, String source, long startMs) {
        return new Uri.Builder().scheme("melrorex").authority("offline").path("/play")
            .appendQueryParameter("lesson", "L1").appendQueryParameter("version", version)
            .appendQueryParameter("title", "Unit 1").appendQueryParameter("mime", "audio/webm")
            .appendQueryParameter("source", source).appendQueryParameter("start_ms", String.valueOf(startMs))
            .build().toString();
    }

    private static ExoPlayer player(Activity screen) {
        return (ExoPlayer) Host.views(screen, PlayerView.class).get(0).getPlayer();
    }

    @Test
    public void playsDownloadedCopyFromStartPosition() throws Exception {
        decodable(downloaded);
        // The link's version v2 matches the stored copy and its source is empty, so only the
        // downloaded file can play; idling lets the player prepare.
        Activity screen = Host.open(play("v2", "", 5000));
        assertTrue(screen instanceof OfflinePlayerActivity);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(Host.shown(screen, "نسخه دانلودشده"));
        MediaItem item = player(screen).getCurrentMediaItem();
        assertEquals(downloaded, item.localConfiguration.uri);
        // The stored audio/mpeg wins over the link's audio/webm because the local copy is played.
        assertEquals("audio/mpeg", item.localConfiguration.mimeType);
        assertEquals("Unit 1", item.mediaMetadata.title.toString());
        assertEquals(5000, player(screen).getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Playback starts at 5000 ms, and two seconds of looper time later it has reached 7000 ms.
        assertEquals(7000, player(screen).getCurrentPosition());
    }

    @Test
    public void otherVersionStreamsAllowedSourceAndNeitherCloses() throws Exception {
        decodable(Uri.parse(STREAM));
        Activity screen = Host.open(play("v3", STREAM, 0));
        assertNotNull(Host.shown(screen, "پخش آنلاین"));
        MediaItem item = player(screen).getCurrentMediaItem();
        assertEquals(STREAM, item.localConfiguration.uri.toString());
        assertEquals("audio/webm", item.localConfiguration.mimeType);

        // A source on a host that is not allowed, with no matching stored version, shows the
        // invalid-request toast and finishes the screen.
        Activity rejected = Host.open(play("v3", "https://elsewhere.example/native-media/?file=L1", 0));
        assertEquals("درخواست پخش معتبر نیست.", ShadowToast.getTextOfLatestToast());
        assertTrue(rejected.isFinishing());
    }

    @Test
    public void mediaErrorsShowTheToastForLocalOrOnlinePlayback() throws Exception {
        // A failure while preparing the stored copy shows the local-file toast; the same failure
        // on the stream shows the online toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, downloaded), new IOException("unsupported"));
        Host.open(play("v2", "", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("فایل دانلودشده قابل پخش نیست؛ درس را دوباره دانلود کن.", ShadowToast.getTextOfLatestToast());

        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(STREAM)), new IOException("unreachable"));
        Host.open(play("v3", STREAM, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("پخش آنلاین انجام نشد؛ صفحه درس را دوباره باز کن.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void positionAndPlayStateSurviveRecreation() throws Exception {
        decodable(downloaded);
        ActivityController<? extends Activity> screen = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(play("v2", "", 1000))));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // After 3 seconds from 1000 ms the position is 4000 ms. Pausing here is what must survive
        // recreation.
        player(screen.get()).setPlayWhenReady(false);

        // recreate() destroys and rebuilds the activity with its saved state.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // The position is still 4000 ms after three more seconds, so it was restored and stayed
        // paused.
        assertEquals(4000, player(screen.get()).getCurrentPosition());
        assertFalse(player(screen.get()).getPlayWhenReady());
    }
}
