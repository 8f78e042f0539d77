/*
 * Stand-in for androidx.media3.exoplayer.source.MediaSource: a media item together with the
 * factory of the data sources that deliver its bytes.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public interface MediaSource {
    MediaItem getMediaItem();
    DataSource.Factory dataSourceFactory();
}
