/*
 * Adapts StreamSource to Media3 so the player reads a live stream directly. open accepts only
 * position 0 and reports an unknown length. read passes bytes through and reports end of input.
 * close releases the stream and ends the transfer events begun in open.
 */
package pl.gallavex.radiorecorder;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Media3 data source that reads a live stream through StreamSource. */
public final class RadioDataSource extends BaseDataSource {
    private StreamSource source;
    private Uri uri;

    /**
     * The flag marks this source as a network source for transfer listeners.
     */
    public RadioDataSource() { super(true); }

    @Override public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec); uri = dataSpec.uri;
        // A live stream cannot be resumed at an offset, so any nonzero position is refused.
        if (dataSpec.position != 0) throw new IOException("Transmisja na żywo wymaga ponownego połączenia od początku");
        source = StreamSource.open(uri.toString()); transferStarted(dataSpec); return C.LENGTH_UNSET;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 at once, as the DataSource contract requires, even when
        // closed.
        if (length == 0) return 0; if (source == null) throw new IOException("Stream zamknięty");
        int n = source.input.read(buffer, offset, length);
        if (n < 0) return C.RESULT_END_OF_INPUT; bytesTransferred(n); return n;
    }

    @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return source == null ? Collections.emptyMap() :
                Collections.singletonMap("Content-Type", Collections.singletonList(source.mime));
    }

    @Override public void close() throws IOException {
        // The fields are cleared first, so a second close does nothing; transferEnded runs even if
        // closing the stream throws.
        StreamSource open = source; source = null; uri = null;
        if (open != null) try { open.close(); } finally { transferEnded(); }
    }
}
