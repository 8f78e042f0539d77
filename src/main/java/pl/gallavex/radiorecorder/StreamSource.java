/*
 * Opens a direct MP3/AAC radio stream over HTTP and checks that it is one. It follows redirects by
 * hand and passes every target through StreamRules.validate. Plain HTTP servers that answer with a
 * non-HTTP status line are retried through IcyConnection. It reads up to 16 KiB to confirm or
 * sniff the format, then rewinds and skips to the first frame sync. One deadline covers the whole
 * process. Any failure disconnects the current connection before rethrowing.
 */
package pl.gallavex.radiorecorder;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Owns both the connection and the positioned stream, so close releases both together.
 */
public final class StreamSource implements Closeable {
    public final HttpURLConnection connection;
    public final InputStream input;
    /**
     * Format chosen from the declared content type or, if that is unrecognised, from sniffing.
     */
    public final String mime;

    private StreamSource(HttpURLConnection connection, InputStream input, String mime) {
        this.connection = connection;
        this.input = input;
        this.mime = mime;
    }

    public static StreamSource open(String address) throws IOException { return open(address, 10_000); }

    public static StreamSource open(String address, int timeout) throws IOException {
        // Overall budget is twice the timeout but at least 8 s, for example 10000 ms gives 20 s
        // and 3000 ms gives 8 s, converted to nanoseconds.
        long deadline = System.nanoTime() + Math.max(2L * timeout, 8_000L) * 1_000_000L;
        String current = StreamRules.validate(address);
        HttpURLConnection connection = null;
        try {
            int redirects = 0;
            while (true) {
                // Post-increment allows six connection attempts, so at most five redirects are
                // followed.
                if (redirects++ >= 6) throw new IOException("Zbyt wiele przekierowań streamu.");
                if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                    throw new InterruptedIOException("Przekroczono czas sprawdzania streamu");
                HttpURLConnection next = (HttpURLConnection) new URL(current).openConnection();
                connection = next;
                // Redirects are not followed automatically, so each Location can be revalidated
                // before connecting.
                next.setInstanceFollowRedirects(false);
                next.setConnectTimeout(timeout); next.setReadTimeout(Math.min(8_000, timeout));
                next.setRequestProperty("Icy-MetaData", "0");
                next.setRequestProperty("User-Agent", "RadioRecorder/1.0 (GallaVex)");
                int code = next.getResponseCode();
                // Plain HTTP servers answering with an ICY status line are retried through IcyConnection
                if (code == -1 && new URL(current).getProtocol().equals("http")) {
                    next.disconnect();
                    next = connection = new IcyConnection(new URL(current));
                    next.setConnectTimeout(timeout); next.setReadTimeout(Math.min(8_000, timeout));
                    code = next.getResponseCode();
                }
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = next.getHeaderField("Location");
                    // Nulled after disconnecting so the catch block does not disconnect it a
                    // second time.
                    next.disconnect(); connection = null;
                    if (location == null) throw new IOException("Nieprawidłowe przekierowanie streamu.");
                    // A relative Location is resolved against the URL that produced it.
                    current = StreamRules.validate(new URL(new URL(current), location).toString());
                    continue;
                }
                if (code != 200) throw new IOException("Serwer streamu zwrócił HTTP " + code);
                int meta;
                // A missing header makes parseInt throw, which means no metadata interval (0).
                try { meta = Integer.parseInt(next.getHeaderField("icy-metaint")); } catch (Exception ignored) { meta = 0; }
                if (meta < 0 || meta > 100_000_000) throw new IOException("Niepoprawne metadane ICY.");
                BufferedInputStream stream = new BufferedInputStream(new IcyInputStream(next.getInputStream(), meta));
                // The mark limit is one byte larger than the sample buffer, so reset stays valid
                // after a full 16384-byte read.
                stream.mark(16_385);
                byte[] sample = new byte[16_384]; int filled = 0, start;
                String expected = StreamRules.mime(next.getContentType()), result = null;
                while (filled < sample.length) {
                    if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                        throw new InterruptedIOException("Przekroczono czas odczytu");
                    // Reads in chunks of at most 512 bytes so detection and the deadline are
                    // checked often and the loop can stop early.
                    int count = stream.read(sample, filled, Math.min(512, sample.length - filled));
                    if (count < 0) break;
                    filled += count;
                    // With no usable content type the bytes are sniffed; otherwise the declared
                    // format is accepted only once a frame sync is found.
                    if (expected == null) { result = StreamRules.sniff(sample, filled); }
                    else { result = StreamRules.sync(sample, filled, expected) >= 0 ? expected : null; }
                    if (result != null) break;
                }
                // Rewinds so the sampled bytes are delivered again to the caller.
                stream.reset();
                if (result == null) throw new IOException("To nie jest bezpośredni stream MP3/AAC. Strony WWW, HLS i playlisty nie są obsługiwane.");
                // Skip bytes before the first frame sync
                start = StreamRules.sync(sample, filled, result);
                // skip may return 0 before end of stream, so one byte is read instead; end of
                // stream there throws EOFException.
                while (start > 0) { long skipped = stream.skip(start); if (skipped == 0) { if (stream.read() < 0) throw new EOFException(); skipped = 1; } start -= skipped; }
                return new StreamSource(next, stream, result);
            }
        } catch (Exception failure) {
            if (connection != null) connection.disconnect();
            if (failure instanceof IOException) throw (IOException) failure;
            // Non-IO failures are wrapped so callers only ever see IOException.
            throw new IOException(failure.getMessage());
        }
    }

    /**
     * Disconnects even if closing the stream throws.
     */
    @Override public void close() throws IOException { try { input.close(); } finally { connection.disconnect(); } }
}
