// Stand-in for androidx.media3's MediaMetadata, which no reachable registry serves: the title.
package androidx.media3.common;

public final class MediaMetadata {
    public final CharSequence title;

    private MediaMetadata(CharSequence title) {
        this.title = title;
    }

    public static final class Builder {
        private CharSequence title;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(title);
        }
    }
}
