/*
 * Stand-in for androidx.media3.datasource.DataSource: a readable byte source and its factory.
 */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Unlike media3's DataSource, declares no addTransferListener method.
 */
public interface DataSource {
    interface Factory { DataSource createDataSource(); }
    long open(DataSpec dataSpec) throws IOException;
    int read(byte[] buffer, int offset, int length) throws IOException;
    Uri getUri();
    Map<String, List<String>> getResponseHeaders();
    void close() throws IOException;
}
