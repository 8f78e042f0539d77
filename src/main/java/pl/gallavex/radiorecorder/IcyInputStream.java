/*
 * Gives only the audio bytes of a stream that carries ICY metadata: after every metaint audio
 * bytes the server puts one length byte (in 16-byte units) and that much metadata, which is
 * skipped here. A metaint of 0 passes the stream through unchanged.
 */
package pl.gallavex.radiorecorder;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IcyInputStream extends FilterInputStream {
    private final int metaint;
    private int remaining;

    public IcyInputStream(InputStream in, int metaint) { super(in); this.metaint = metaint; remaining = metaint; }

    /** Skips one metadata block once the audio bytes before it are used up; false at end of stream. */
    private boolean skipMetadata() throws IOException {
        if (metaint <= 0 || remaining > 0) return true;
        int units = in.read();
        if (units < 0) return false;
        for (long left = units * 16L; left > 0; ) {
            long skipped = in.skip(left);
            if (skipped <= 0) { if (in.read() < 0) throw new EOFException("Urwane metadane ICY"); skipped = 1; }
            left -= skipped;
        }
        remaining = metaint;
        return true;
    }

    @Override public int read() throws IOException {
        if (!skipMetadata()) return -1;
        int b = in.read();
        if (b >= 0 && metaint > 0) remaining--;
        return b;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (!skipMetadata()) return -1;
        int n = in.read(buffer, offset, metaint > 0 ? Math.min(length, remaining) : length);
        if (n > 0 && metaint > 0) remaining -= n;
        return n;
    }

    @Override public long skip(long n) throws IOException {
        byte[] buffer = new byte[(int) Math.min(Math.max(n, 0), 2048)]; long done = 0;
        while (done < n) { int r = read(buffer, 0, (int) Math.min(buffer.length, n - done)); if (r <= 0) break; done += r; }
        return done;
    }

    @Override public int available() throws IOException { return metaint > 0 ? Math.min(in.available(), remaining) : in.available(); }
    @Override public boolean markSupported() { return false; }
}
