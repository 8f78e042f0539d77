/*
 * Stand-in for androidx.media3.datasource.DataSpec: what to open and from which byte.
 */
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position;
    public DataSpec(Uri uri) { this(uri, 0); }
    public DataSpec(Uri uri, long position) { this.uri = uri; this.position = position; }
}
