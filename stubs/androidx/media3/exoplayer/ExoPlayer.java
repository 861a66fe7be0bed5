// Stand-in for androidx.media3's ExoPlayer, which no reachable registry serves. It plays nothing
// itself: the platform's android.media.MediaPlayer does the playing, and this reports its states
// and errors to the listeners on the main thread.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer implements Player {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final Runnable clipEndCheck = this::checkClipEnd;
    private MediaItem mediaItem;
    private MediaPlayer platformPlayer;
    private boolean prepared;
    private boolean released;
    private boolean playWhenReady;
    private long seekPositionMs;

    private ExoPlayer(Context context) {
        this.context = context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new ExoPlayer(context);
        }
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        seekPositionMs = 0L;
    }

    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    /**
     * This stub's prepare() always frees the platform player and loads the media again, even when
     * already prepared; Media3's ExoPlayer ignores prepare() unless the player is idle.
     */
    public void prepare() {
        stop();
        MediaPlayer player = new MediaPlayer();
        platformPlayer = player;
        player.setOnPreparedListener(p -> {
            prepared = true;
            p.seekTo((int) (clipStartMs() + seekPositionMs));
            // Only READY and ENDED are ever reported in this stub; Media3's ExoPlayer also reports
            // BUFFERING while loading and IDLE after stop() or a playback error.
            report(Player.STATE_READY);
            updatePlaying();
        });
        player.setOnCompletionListener(p -> report(Player.STATE_ENDED));
        player.setOnErrorListener((p, what, extra) -> {
            fail(new IllegalStateException("media_error_" + what + "_" + extra));
            return true;
        });
        try {
            player.setDataSource(context, mediaItem.localConfiguration.uri);
            player.prepareAsync();
        } catch (Exception error) {
            fail(error);
        }
    }

    public void seekTo(long positionMs) {
        seekPositionMs = positionMs;
        if (prepared) platformPlayer.seekTo((int) (clipStartMs() + positionMs));
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlaying();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public long getCurrentPosition() {
        if (!prepared) return seekPositionMs;
        return Math.max(0L, platformPlayer.getCurrentPosition() - clipStartMs());
    }

    /** Frees the platform player; prepare() makes a new one. */
    public void stop() {
        handler.removeCallbacks(clipEndCheck);
        prepared = false;
        if (platformPlayer != null) {
            platformPlayer.release();
            platformPlayer = null;
        }
    }

    public void release() {
        stop();
        released = true;
    }

    private long clipStartMs() {
        return mediaItem.clippingConfiguration.startPositionMs;
    }

    private void updatePlaying() {
        if (!prepared) return;
        if (playWhenReady) {
            platformPlayer.start();
            handler.removeCallbacks(clipEndCheck);
            handler.post(clipEndCheck);
        } else if (platformPlayer.isPlaying()) {
            platformPlayer.pause();
        }
    }

    // Ends playback at the clipping end, checking again when that point should have been reached.
    private void checkClipEnd() {
        long endMs = mediaItem.clippingConfiguration.endPositionMs;
        if (!prepared || endMs == MediaItem.ClippingConfiguration.END_OF_SOURCE || !platformPlayer.isPlaying()) return;
        long leftMs = endMs - platformPlayer.getCurrentPosition();
        if (leftMs > 0) {
            handler.postDelayed(clipEndCheck, leftMs);
            return;
        }
        platformPlayer.pause();
        report(Player.STATE_ENDED);
    }

    private void report(int state) {
        for (Player.Listener listener : new ArrayList<>(listeners)) {
            if (released) return;
            listener.onPlaybackStateChanged(state);
        }
    }

    // Like the real player, errors reach the listeners later on the main thread, never inside the
    // call that caused them.
    private void fail(Exception cause) {
        stop();
        PlaybackException error = new PlaybackException(cause.getMessage(), cause);
        handler.post(() -> {
            for (Player.Listener listener : new ArrayList<>(listeners)) {
                if (released) return;
                listener.onPlayerError(error);
            }
        });
    }
}
