/*
 * Fetches the title currently on air for an internet radio stream. A Request first opens the
 * stream itself with ICY metadata requested and follows redirects by hand. It skips audio up to
 * each metadata block and parses its StreamTitle; if that yields no title, it asks
 * BroadcasterInfo.live using the final stream address. Every blocking step calls check(), and
 * cancel() disconnects the open connection from another thread, so the owner of a Request can stop
 * it at any point. Every result that is not TITLE carries an empty title.
 */
package pl.gallavex.radiorecorder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LiveInfoClient {

    /**
     * TITLE means a non-empty title was found. UNAVAILABLE means the server answered but gave no
     * usable title within the byte and time limits. ERROR means the ICY attempt failed with a
     * network or HTTP error.
     */
    public enum State { TITLE, UNAVAILABLE, ERROR }

    public static final class Result {
        public final State state;
        public final String title;

        public Result(State state, String title) {
            this.state = state;
            this.title = title;
        }
    }

    /**
     * Holds the connection and cancellation flag shared between the thread running fetch and
     * whoever calls cancel. Both fields are volatile, so a cancel from another thread is seen by
     * the next check(). Once cancelled, a Request stays cancelled, and every later fetch on it
     * fails at its first check.
     */
    public static final class Request {
        private volatile HttpURLConnection connection;
        private volatile boolean cancelled;
        /**
         * Starts as the caller's URL and is replaced by the post-redirect URL only after a 200
         * response, so the catalog lookup in fetch uses the final address when the ICY attempt got
         * that far.
         */
        private String resolvedStream;

        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                // The disconnect runs on its own daemon thread, so cancel() returns at once and
                // the calling thread never closes the socket itself.
                Thread closer = new Thread(current::disconnect, "Live-info-close");
                closer.setDaemon(true);
                closer.start();
            }
        }

        /**
         * Thread interruption counts as cancellation too. Both surface as InterruptedIOException,
         * which fetch rethrows from its own check instead of turning it into an ERROR result.
         */
        private void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Cancelled");
        }

        /**
         * Precedence is the ICY title first, then a non-empty catalog title, and otherwise the ICY
         * result (UNAVAILABLE or ERROR).
         */
        public Result fetch(String streamUrl) throws IOException {
            resolvedStream = streamUrl;
            Result icy;
            try {
                icy = fetchIcy(streamUrl);
            } catch (IOException ignored) {
                icy = new Result(State.ERROR, "");
            }
            // Only the request's own state tells a cancel apart: a timeout is an
            // InterruptedIOException too, but a failed attempt, so it stays ERROR and the catalog
            // lookup still runs.
            check();
            if (icy.state == State.TITLE) return icy;
            // Any failure of the catalog lookup, timeouts and runtime exceptions included, is ignored
            // and the ICY result stands; a cancel still leaves through the check below.
            try {
                String catalogTitle = BroadcasterInfo.live(resolvedStream);
                check();
                if (!catalogTitle.isEmpty()) return new Result(State.TITLE, catalogTitle);
            } catch (Exception ignored) {
            }
            check();
            return icy;
        }

        /**
         * Each loop pass makes one request. With redirects running from 0 to 4 that is at most
         * five requests: four redirects are followed, and a fifth redirect response ends in "Too
         * many redirects". Automatic following is switched off so that every hop passes through
         * StreamRules.validate.
         */
        public Result fetchIcy(String streamUrl) throws IOException {
            streamUrl = StreamRules.validate(streamUrl);
            for (int redirects = 0; redirects < 5; ++redirects) {
                check();
                HttpURLConnection activeConnection = (HttpURLConnection) new URL(streamUrl).openConnection();
                // Published before any network call so that cancel() can disconnect it while
                // getResponseCode or a read is blocked.
                this.connection = activeConnection;
                try {
                activeConnection.setConnectTimeout(5000);
                activeConnection.setReadTimeout(5000);
                activeConnection.setInstanceFollowRedirects(false);
                activeConnection.setRequestProperty("User-Agent", "RadioRecorder/1.0");
                // Icy-MetaData asks the server to interleave metadata and report its spacing in
                // icy-metaint. Identity encoding keeps the byte counts below aligned with the raw
                // stream.
                activeConnection.setRequestProperty("Icy-MetaData", "1");
                activeConnection.setRequestProperty("Accept-Encoding", "identity");
                int code = activeConnection.getResponseCode();
                // Plain-HTTP servers answering with a non-HTTP (ICY) status line are retried with IcyConnection.
                if (code == -1 && new URL(streamUrl).getProtocol().equals("http")) {
                    // The failed connection is closed before the replacement opens, and check()
                    // runs in between, so a cancel arriving here prevents the second connection.
                    activeConnection.disconnect();
                    check();
                    activeConnection = new IcyConnection(new URL(streamUrl));
                    this.connection = activeConnection;
                    activeConnection.setConnectTimeout(5000);
                    activeConnection.setReadTimeout(5000);
                    activeConnection.setRequestProperty("Icy-MetaData", "1");
                    code = activeConnection.getResponseCode();
                }
                check();
                    if (code==301||code==302||code==303||code==307||code==308) {
                        String loc = activeConnection.getHeaderField("Location");
                        if (loc == null) throw new IOException("Missing redirect");
                        // A relative Location such as "/live" is resolved against the current
                        // URL's host and port. The continue still runs the finally block, so this
                        // hop's connection is closed before the next one opens.
                        streamUrl = StreamRules.validate(new URL(new URL(streamUrl), loc).toString());
                        continue;
                    }
                // Any other status, such as 404, 500 or a 3xx outside the list above, fails the
                // attempt, which fetch reports as ERROR.
                if (code != 200) throw new IOException("HTTP " + code);
                resolvedStream = streamUrl;
                int interval;
                try {
                    // A missing header hands parseInt a null, and a malformed one fails to parse.
                    // Either way the server is not interleaving metadata, so the answer is
                    // UNAVAILABLE rather than an error.
                    interval = Integer.parseInt(activeConnection.getHeaderField("icy-metaint"));
                } catch (Exception ignored) {
                    return new Result(State.UNAVAILABLE, "");
                }
                if (interval <= 0 || interval > 256 * 1024)
                    return new Result(State.UNAVAILABLE, "");
                // The 12-second budget covers all body reads. It is checked only between reads, so
                // one blocking read can still run up to the 5-second read timeout past it.
                long deadline = System.nanoTime() + 12_000_000_000L;
                try (InputStream in = activeConnection.getInputStream()) {
                    byte[] skip = new byte[8192];
                    int audio = 0;
                    // Each block: "interval" audio bytes, then one length byte (in 16-byte units) and the metadata.
                    for (int blocks = 0; blocks < 4 && audio + interval <= 512 * 1024; ++blocks) {
                        for (int remaining = interval; remaining > 0; ) {
                            check();
                            if (System.nanoTime() > deadline) return new Result(State.UNAVAILABLE, "");
                            int n = in.read(skip, 0, Math.min(remaining, skip.length));
                            if (n < 0) throw new EOFException();
                            remaining -= n;
                            audio += n;
                        }
                        check();
                        int sizeUnits = in.read();
                        if (sizeUnits < 0) throw new EOFException();
                        // A zero length byte means this block has no metadata; it still counts as
                        // one of the four.
                        if (sizeUnits == 0) continue;
                        // The length byte is at most 255, so a block's metadata is at most 4080
                        // bytes.
                        byte[] meta = new byte[sizeUnits * 16];
                        for (int offset = 0; offset < meta.length; ) {
                            check();
                            if (System.nanoTime() > deadline) return new Result(State.UNAVAILABLE, "");
                            int n = in.read(meta, offset, meta.length - offset);
                            if (n < 0) throw new EOFException();
                            offset += n;
                        }
                        String title = parseTitle(meta, activeConnection.getHeaderField("icy-charset"));
                        // A null result means this block had no StreamTitle field, so the next
                        // block is tried. An empty title ends the search as UNAVAILABLE.
                        if (title != null) return new Result(
                                title.isEmpty() ? State.UNAVAILABLE : State.TITLE, title);
                    }
                }
                // Reached when every allowed block was read without finding a StreamTitle field.
                return new Result(State.UNAVAILABLE, "");
                } finally {
                    // Runs on every exit, including the returns and the redirect continue. The
                    // shared reference is cleared only if it still points to this connection.
                    activeConnection.disconnect();
                    if (this.connection == activeConnection) this.connection = null;
                }
            }
            throw new IOException("Too many redirects");
        }
    }

    /**
     * Returns null when no StreamTitle field is present, and otherwise the cleaned title, which
     * may be empty. Trailing NUL bytes are the padding that fills metadata to a multiple of 16,
     * and they are cut before decoding.
     */
    public static String parseTitle(byte[] metadata, String declaredCharset) {
        int length = metadata.length;
        while (length > 0 && metadata[length - 1] == 0) --length;
        String decoded = null;
        if (declaredCharset != null && !declaredCharset.trim().isEmpty()) {
            try {
                // A valid declared charset always wins, because this String constructor replaces
                // malformed bytes instead of throwing. Only an unknown or illegal name falls
                // through.
                decoded = new String(metadata, 0, length, Charset.forName(declaredCharset.trim()));
            } catch (Exception ignored) {
            }
        }
        if (decoded == null) {
            try {
                // Strict UTF-8 rejects malformed input, and ISO-8859-1 maps every byte, so
                // decoding always ends with a string.
                decoded = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(metadata, 0, length)).toString();
            } catch (CharacterCodingException ignored) {
                decoded = new String(metadata, 0, length, StandardCharsets.ISO_8859_1);
            }
        }
        // The value must be closed by the same quote that opened it. Matching ignores case, may
        // span lines, and requires ';' or the end after the closing quote. In StreamTitle='It's
        // on';StreamUrl='' the lazy group first stops at "It", fails because "s" follows the
        // quote, and extends to "It's on".
        Matcher match = Pattern.compile("(?is)(?:^|;)\\s*StreamTitle\\s*=\\s*(['\"])(.*?)\\1\\s*(?:;|$)")
                .matcher(decoded);
        if (!match.find()) return null;
        // Only the three entities shown are decoded. Control characters become spaces, runs of
        // whitespace collapse to one space, and the result is trimmed.
        String title = match.group(2)
                .replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
                .replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        // A title over 300 characters is cut to 300 and gets an ellipsis, so the returned length
        // is at most 301.
        return title.length() > 300 ? title.substring(0, 300) + '…' : title;
    }
}
