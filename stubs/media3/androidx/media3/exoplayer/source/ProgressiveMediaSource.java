/*
 * Stand-in for androidx.media3.exoplayer.source.ProgressiveMediaSource: a progressive stream read
 * from start to end through one data source.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class ProgressiveMediaSource implements MediaSource {
    private final MediaItem item;
    private final DataSource.Factory factory;

    private ProgressiveMediaSource(MediaItem item, DataSource.Factory factory) { this.item = item; this.factory = factory; }

    @Override public MediaItem getMediaItem() { return item; }
    @Override public DataSource.Factory dataSourceFactory() { return factory; }

    public static final class Factory {
        private final DataSource.Factory factory;
        public Factory(DataSource.Factory factory) { this.factory = factory; }
        /**
         * Unlike media3, sets up no extractors; the stub player reads the source's raw bytes.
         */
        public ProgressiveMediaSource createMediaSource(MediaItem item) { return new ProgressiveMediaSource(item, factory); }
    }
}
