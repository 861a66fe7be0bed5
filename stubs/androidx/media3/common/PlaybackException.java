// Stand-in for androidx.media3's PlaybackException, which no reachable registry serves.
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
