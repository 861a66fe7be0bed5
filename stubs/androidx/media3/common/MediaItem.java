// Stand-in for androidx.media3's MediaItem, which no reachable registry serves: what to play, its
// type and title, and the part of it to play.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(LocalConfiguration localConfiguration, MediaMetadata mediaMetadata,
                      ClippingConfiguration clippingConfiguration) {
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
        this.clippingConfiguration = clippingConfiguration;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        private LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public static final class ClippingConfiguration {
        /** An end at this value plays to the end of the media. */
        public static final long END_OF_SOURCE = Long.MIN_VALUE;
        public final long startPositionMs;
        public final long endPositionMs;

        private ClippingConfiguration(long startPositionMs, long endPositionMs) {
            this.startPositionMs = startPositionMs;
            this.endPositionMs = endPositionMs;
        }

        public static final class Builder {
            private long startPositionMs = 0L;
            private long endPositionMs = END_OF_SOURCE;

            /**
             * This stub keeps a negative start; Media3 rejects one with an
             * IllegalArgumentException.
             */
            public Builder setStartPositionMs(long startPositionMs) {
                this.startPositionMs = startPositionMs;
                return this;
            }

            public Builder setEndPositionMs(long endPositionMs) {
                this.endPositionMs = endPositionMs;
                return this;
            }

            public ClippingConfiguration build() {
                return new ClippingConfiguration(startPositionMs, endPositionMs);
            }
        }
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();
        private ClippingConfiguration clippingConfiguration = new ClippingConfiguration.Builder().build();

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public Builder setClippingConfiguration(ClippingConfiguration clippingConfiguration) {
            this.clippingConfiguration = clippingConfiguration;
            return this;
        }

        public MediaItem build() {
            // Always builds a LocalConfiguration, so localConfiguration is never null here even
            // with no URI set; Media3 leaves it null when no URI was given.
            return new MediaItem(new LocalConfiguration(uri, mimeType), mediaMetadata, clippingConfiguration);
        }
    }
}
