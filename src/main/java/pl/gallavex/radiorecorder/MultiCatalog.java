/*
 * Searches two station catalogs in parallel and merges their results, then confirms that a chosen
 * stream really carries audio. search validates the input, runs both catalog lookups on a
 * two-thread pool under one shared time budget, and turns each failing catalog into a note in the
 * message instead of an error. merge interleaves the two lists and removes duplicate URLs. verify
 * opens the stream and reads bytes until hasFrames finds two back-to-back MPEG Layer III or ADTS
 * AAC frames, then returns a copy of the entry carrying the sample.
 */
package pl.gallavex.radiorecorder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Searches Radio Browser and Icecast/Xiph together and verifies that a found stream carries audio frames. */
public final class MultiCatalog {
    /**
     * One search result and the catalog name or names it came from; audioSample stays empty until
     * verify fills it with the bytes it read.
     */
    public static final class Entry {
        public final Station station;
        public final String source;
        public final byte[] audioSample;

        Entry(Station station, String source) { this(station, source, new byte[0]); }
        Entry(Station station, String source, byte[] audioSample) {
            this.station = station; this.source = source; this.audioSample = audioSample;
        }
    }

    public static final class Results {
        public final List<Entry> entries; public final String message;
        Results(List<Entry> entries, String message) { this.entries = entries; this.message = message; }
    }

    /**
     * The query may be at most 100 characters, and the country must be blank or exactly two
     * letters after trimming and upper-casing, so " pl " becomes "PL".
     */
    public static Results search(String query, String country) throws Exception {
        if (query.length() > 100) throw new IOException("Wpisz nazwę do 100 znaków.");
        String cc = country.trim().toUpperCase(Locale.ROOT);
        if (!cc.isEmpty() && !cc.matches("[A-Z]{2}")) {
            throw new IOException("Kraj: PL, DE lub puste pole.");
        }
        ExecutorService requests = Executors.newFixedThreadPool(2);
        Future<List<Station>> radioBrowser = requests.submit(
                () -> CatalogClient.search(query, cc).stations);
        Future<List<Station>> icecast = requests.submit(() -> XiphCatalog.search(query));
        List<Station> primary = Collections.emptyList();
        List<Station> secondary = Collections.emptyList();
        String message = "";
        // A single 30-second budget covers both waits: Radio Browser may take up to 25 s and
        // Icecast gets what remains. For example, if Radio Browser answers after 10 s, Icecast may
        // wait 20 s more.
        long deadlineNanos = System.nanoTime() + 30_000_000_000L;
        try {
            // An interrupt is rethrown so the caller's cancellation wins; any other failure or
            // timeout only adds a note and leaves that list empty.
            try { primary = radioBrowser.get(25, TimeUnit.SECONDS); }
            catch (InterruptedException cancelled) { throw cancelled; }
            catch (Exception ignored) { message += "Radio Browser niedostępny. "; }
            try {
                // The remaining time is clamped to at least 1 ns, so an already passed deadline
                // becomes an immediate timed wait rather than a zero or negative one.
                long remainingNanos = Math.max(1L, deadlineNanos - System.nanoTime());
                secondary = icecast.get(remainingNanos, TimeUnit.NANOSECONDS);
            }
            catch (InterruptedException cancelled) { throw cancelled; }
            catch (Exception ignored) { message += "Icecast niedostępny. "; }
        } finally {
            // Both tasks are cancelled with interrupt and the pool is shut down on every exit
            // path, so a slow catalog thread does not outlive the call.
            radioBrowser.cancel(true); icecast.cancel(true); requests.shutdownNow();
        }
        if (!cc.isEmpty()) {
            message += "Icecast nie podaje kraju: jego wyniki mogą pochodzić z innych krajów. ";
        }
        return new Results(merge(primary, secondary), message);
    }

    /**
     * Takes one station from each list in turn, so primary [A, B] and secondary [X] give A, X, B.
     * The LinkedHashMap keys on URL and keeps the position of the first occurrence.
     */
    public static List<Entry> merge(List<Station> primary, List<Station> secondary) {
        Map<String, Entry> out = new LinkedHashMap<>();
        for (int i = 0; i < Math.max(primary.size(), secondary.size()); i++) {
            if (i < primary.size()) add(out, primary.get(i), "Radio Browser");
            if (i < secondary.size()) add(out, secondary.get(i), "Icecast/Xiph");
        }
        return new ArrayList<>(out.values());
    }

    /**
     * A duplicate URL is ignored unless the stored station has no logo and the new one has one. It
     * then replaces the station in the same map position and joins both source names, for example
     * "Radio Browser + Icecast/Xiph".
     */
    private static void add(Map<String, Entry> out, Station incoming, String source) {
        Entry previous = out.get(incoming.url);
        if (previous == null) out.put(incoming.url, new Entry(incoming, source));
        else if (previous.station.logo.isEmpty() && !incoming.logo.isEmpty()) {
            out.put(incoming.url, new Entry(incoming, previous.source + " + " + source));
        }
    }

    public static Entry verify(Entry entry) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        try (StreamSource source = StreamSource.open(entry.station.url, 4000)) {
            byte[] sample = new byte[16384];
            int used = 0;
            // The loop keeps reading until at least 8192 bytes are held and hasFrames succeeds. It
            // fails if interrupted, after 8 s, or once all 16384 bytes are used; reads of at most
            // 1024 bytes keep those checks frequent.
            long deadline = System.nanoTime() + 8_000_000_000L;
            // Proof must contain a parsable frame with the next header, not merely one sync word.
            while (used < 8192 || !hasFrames(sample, used, source.mime)) {
                if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline || used == sample.length) {
                    throw new IOException("Nie potwierdzono ramek audio");
                }
                int count = source.input.read(sample, used, Math.min(1024, sample.length - used));
                if (count <= 0) throw new IOException("Brak danych audio");
                used += count;
            }
            Station station = entry.station;
            // The new station takes its URL from the open connection instead of the catalog entry,
            // and labels the codec MP3 for audio/mpeg and AAC otherwise.
            return new Entry(new Station(station.id, station.name, source.connection.getURL().toString(),
                    source.mime.equals("audio/mpeg") ? "MP3" : "AAC", station.country, station.logo),
                    entry.source, Arrays.copyOf(sample, used));
        }
    }

    /**
     * Succeeds only when a frame at some offset is followed directly by a second valid header
     * whose whole frame also fits within used bytes.
     */
    public static boolean hasFrames(byte[] bytes, int used, String mime) {
        for (int offset = 0; offset + 7 < used; offset++) {
            int size = frameSize(bytes, offset, used, mime);
            if (size > 0 && offset + size + 7 <= used
                    && frameSize(bytes, offset + size, used, mime) > 0
                    && offset + size + frameSize(bytes, offset + size, used, mime) <= used) return true;
        }
        return false;
    }

    /**
     * Returns the frame's byte length when a header at o parses, otherwise -1. Any mime other than
     * audio/aac is parsed as MPEG audio.
     */
    private static int frameSize(byte[] b, int o, int len, String mime) {
        if (o + 7 > len || (b[o] & 255) != 255) return -1;
        int b1 = b[o + 1] & 255, b2 = b[o + 2] & 255;
        if (mime.equals("audio/aac")) {
            // These are the ADTS header checks: layer bits zero and a sampling-frequency index
            // below 13.
            if ((b1 & 0xf6) != 0xf0 || ((b2 >> 2) & 15) >= 13) return -1;
            // The 13-bit ADTS frame length includes the 7-byte header, so values under 7 are
            // rejected.
            int v = ((b[o + 3] & 3) << 11) | ((b[o + 4] & 255) << 3) | ((b[o + 5] & 224) >> 5);
            return v >= 7 ? v : -1;
        }
        // Accepts only Layer III headers, rejecting the reserved version, the reserved sample
        // rate, and bitrate indexes 0 and 15.
        if ((b1 & 0xe0) != 0xe0 || ((b1 & 6) >> 1) != 1 || ((b1 >> 3) & 3) == 1 || ((b2 >> 2) & 3) == 3
                || (b2 >> 4) == 0 || (b2 >> 4) == 15) return -1;
        int[] sr = {44100, 48000, 32000}, m1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                m2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int version = (b1 >> 3) & 3, index = (b2 >> 2) & 3, bitrate = version == 3 ? m1[b2 >> 4] : m2[b2 >> 4];
        int rate = sr[index] / (version == 3 ? 1 : version == 2 ? 2 : 4);
        // For example, MPEG-1 at 128 kbps and 44100 Hz with padding gives 144000*128/44100 + 1 =
        // 417 + 1 = 418 bytes.
        return (version == 3 ? 144000 : 72000) * bitrate / rate + ((b2 >> 1) & 1);
    }
}
