/*
 * Plays one lesson in a full-screen player, launched by a URI whose host is "offline" and path
 * "/play", with lesson, version, title, mime, source and start_ms query parameters. onCreate
 * validates that URI before building any views, then lets a saved bundle override the start
 * position and play state. The ExoPlayer is built in onStart and released in onStop, so the
 * position and playWhenReady fields carry playback across stop/start cycles and configuration
 * changes. Each lookup prefers a matching downloaded copy from OfflineMediaStore over the source
 * URL, and buildUi and startPlayback each run their own lookup.
 */
package ir.melrorex.direct;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;

/**
 * Plays a lesson from its downloaded copy when a matching one exists, otherwise
 * streams it from an allowed native-media URL.
 */
public final class OfflinePlayerActivity extends Activity {
    /**
     * Non-null only between startPlayback and onStop; null is how the other methods tell that no
     * player is live.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    /**
     * Filled by parseLaunchUri with trimmed query values, or "" when a parameter is missing, so
     * later code never null-checks them.
     */
    private String lessonId;
    private String version;
    private String title;
    private String mime;
    private String source;
    /**
     * Milliseconds to seek to on the next start: from start_ms, then a saved bundle, then the last
     * live player position.
     */
    private long position;
    /**
     * Defaults to true so a first launch starts playing as soon as it is ready.
     */
    private boolean playWhenReady = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Finishing inside onCreate skips onStart, so startPlayback never runs with a null
        // playerView or an unvalidated launch.
        if (!parseLaunchUri(getIntent().getData())) {
            Toast.makeText(this, "درخواست پخش معتبر نیست.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The bundle default is the parsed start_ms, so the URI value is used only when nothing
        // was saved; after rotation playback resumes where it was.
        if (savedInstanceState != null) {
            position = savedInstanceState.getLong("position", position);
            playWhenReady = savedInstanceState.getBoolean("play", true);
        }
        buildUi();
    }

    /**
     * FrameLayout draws children in add order, so the close button and mode label sit on top of
     * the full-size PlayerView.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setKeepScreenOn(true);
        root.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(Color.WHITE);
        close.setTextSize(24f);
        close.setGravity(Gravity.CENTER);
        // ARGB with alpha 0x66 gives a translucent black backing so the white glyph stays readable
        // over video.
        close.setBackgroundColor(0x66000000);
        close.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END);
        closeParams.setMargins(dp(12), dp(16), dp(12), 0);
        root.addView(close, closeParams);

        TextView mode = new TextView(this);
        // The label reflects the cache state when the UI is built; startPlayback does its own
        // lookup when choosing the source.
        mode.setText(findCachedFile() != null ? "نسخه دانلودشده" : "پخش آنلاین");
        mode.setTextColor(Color.WHITE);
        mode.setTextSize(12f);
        mode.setGravity(Gravity.CENTER);
        mode.setPadding(dp(12), dp(7), dp(12), dp(7));
        mode.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams modeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        modeParams.setMargins(dp(12), dp(18), 0, 0);
        root.addView(mode, modeParams);
        setContentView(root);
    }

    /**
     * Only host and path are checked, not the scheme. Every field is set before the lessonId check
     * because findCachedFile reads lessonId and version.
     */
    private boolean parseLaunchUri(Uri data) {
        if (data == null || !"offline".equals(data.getHost()) || !"/play".equals(data.getPath())) {
            return false;
        }
        lessonId = trimOrEmpty(data.getQueryParameter("lesson"));
        version = trimOrEmpty(data.getQueryParameter("version"));
        title = trimOrEmpty(data.getQueryParameter("title"));
        mime = trimOrEmpty(data.getQueryParameter("mime"));
        source = trimOrEmpty(data.getQueryParameter("source"));
        try {
            // A missing or non-numeric start_ms makes parseLong throw and falls to 0; a negative
            // one such as "-500" is clamped to 0 by max.
            position = Math.max(0L, Long.parseLong(trimOrEmpty(data.getQueryParameter("start_ms"))));
        } catch (NumberFormatException ignored) {
            position = 0L;
        }
        if (lessonId.isEmpty()) {
            return false;
        }
        // The launch is accepted when either source works: a matching downloaded copy, or an
        // allowed streaming URL.
        return findCachedFile() != null || isAllowedNativeMediaUrl(source);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    // Streaming is only allowed from HTTPS native-media URLs on the app's own host.
    private static boolean isAllowedNativeMediaUrl(String raw) {
        if (raw == null || raw.isEmpty()) {
            return false;
        }
        try {
            Uri uri = Uri.parse(raw);
            // The host is lower-cased before an exact match, so "LEXORA.example" passes but any
            // subdomain does not; the scheme compare ignores case, and any parse exception means
            // rejection.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "lexora.example".equals(host)
                    && path.endsWith("/native-media/");
        } catch (Exception ignored) {
            return false;
        }
    }

    // A downloaded copy only counts when it matches the requested version.
    private File findCachedFile() {
        // Null means no downloaded copy is recorded for this lesson.
        File file = OfflineMediaStore.getCachedFile(this, lessonId);
        if (file == null) {
            return null;
        }
        // An empty requested version accepts any cached copy; otherwise the stored version must
        // match exactly.
        if (!version.isEmpty() && !version.equals(OfflineMediaStore.getVersion(this, lessonId))) {
            return null;
        }
        return file;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // On newer Android versions this runs after onStop, when player is null, so the else
        // branch saves the values onStop captured.
        if (player != null) {
            outState.putLong("position", player.getCurrentPosition());
            outState.putBoolean("play", player.getPlayWhenReady());
        } else {
            outState.putLong("position", position);
            outState.putBoolean("play", playWhenReady);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the release in onStop: each visible period gets a fresh player.
        startPlayback();
    }

    private void startPlayback() {
        // Makes repeated calls a no-op while a player is live.
        if (player != null) {
            return;
        }
        File file = findCachedFile();
        Uri playbackUri = file != null ? Uri.fromFile(file) : Uri.parse(source);
        // A cached copy's MIME comes from OfflineMediaStore, which is given the launch mime; a
        // stream uses the launch mime directly.
        String playbackMime = file != null ? OfflineMediaStore.getMime(this, lessonId, mime) : mime;
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        MediaItem.Builder itemBuilder = new MediaItem.Builder()
                .setUri(playbackUri);
        // With no MIME type the player infers the format from the URI and content.
        if (!playbackMime.isEmpty()) {
            itemBuilder.setMimeType(playbackMime);
        }
        if (!title.isEmpty()) {
            itemBuilder.setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
        }
        player.setMediaItem(itemBuilder.build());
        // The listener only shows a toast, worded by whether this start used the downloaded file;
        // the player is neither retried nor released here.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                String message = file != null
                        ? "فایل دانلودشده قابل پخش نیست؛ درس را دوباره دانلود کن."
                        : "پخش آنلاین انجام نشد؛ صفحه درس را دوباره باز کن.";
                Toast.makeText(OfflinePlayerActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
        player.prepare();
        // Seeking after prepare restores the resume point; 0 skips the seek and playback starts at
        // the beginning.
        if (position > 0) {
            player.seekTo(position);
        }
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    protected void onStop() {
        if (player != null) {
            // Captured before release so the next onStart or a later onSaveInstanceState can
            // resume from here.
            position = player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
            // Detaching the view before releasing keeps it from holding a released player.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }

    /**
     * Converts density-independent pixels to pixels, rounded; at density 2.75, dp(48) is 132.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
