/*
 * Helpers that work without Android state. They check user stream URLs, map Content-Type headers
 * to two canonical MIME types, detect the format by scanning bytes for frame sync headers, and
 * derive file extensions and names. mime and sniff return only "audio/mpeg", "audio/aac" or null,
 * which is the set that extension and sync handle.
 */
package pl.gallavex.radiorecorder;

import java.net.URI;
import java.util.Locale;

public final class StreamRules {
    /** Zwraca znormalizowany adres HTTP/HTTPS albo rzuca IllegalArgumentException z komunikatem. */
    public static String validate(String value) {
        // null is treated as an empty string, which then fails for lack of a scheme.
        String url = value == null ? "" : value.trim();
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("http") &&
                    !scheme.equalsIgnoreCase("https")) || uri.getHost() == null ||
                    uri.getUserInfo() != null || uri.getFragment() != null || url.length() > 4096)
                throw new IllegalArgumentException();
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            if (path.endsWith(".m3u8") || path.endsWith(".m3u") || path.endsWith(".pls"))
                throw new IllegalArgumentException("Wklej bezpośredni stream MP3/AAC. " +
                        "Playlisty M3U, PLS i HLS nie są obsługiwane w tej wersji.");
            // toASCIIString percent-encodes any non-ASCII characters.
            return uri.toASCIIString();
        } catch (IllegalArgumentException exception) {
            // Only the bare exception from the scheme and host check has no message, and it
            // becomes the generic HTTP/HTTPS text. The playlist message passes through unchanged.
            // URISyntaxException reaches the last catch.
            if (exception.getMessage() != null) throw exception;
            throw new IllegalArgumentException("Wklej poprawny adres HTTP/HTTPS streamu, " +
                    "bez hasła i fragmentu #.");
        } catch (Exception exception) {
            throw new IllegalArgumentException("Niepoprawny adres streamu HTTP/HTTPS.");
        }
    }

    public static String mime(String header) {
        // Parameters after ";" are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg". A
        // null header gives an empty type and returns null.
        String type = header == null ? "" : header.toLowerCase(Locale.ROOT)
                .split(";")[0].trim();
        if ("audio/mpeg".equals(type) || "audio/mp3".equals(type) || "audio/x-mpeg".equals(type))
            return "audio/mpeg";
        if ("audio/aac".equals(type) || "audio/aacp".equals(type) ||
                "audio/x-aac".equals(type) || "audio/x-aacp".equals(type))
            return "audio/aac";
        return null;
    }

    /** Rozpoznaje format po ramce synchronizacji; AAC jest sprawdzane najpierw. */
    public static String sniff(byte[] bytes, int length) {
        if (sync(bytes, length, "audio/aac") >= 0) return "audio/aac";
        if (sync(bytes, length, "audio/mpeg") >= 0) return "audio/mpeg";
        return null;
    }

    public static int sync(byte[] bytes, int length, String mime) {
        // An ID3 tag at the very start is accepted as MPEG at offset 0 without checking any frame.
        if (mime.equals("audio/mpeg") && length >= 3 && bytes[0] == 'I' &&
                bytes[1] == 'D' && bytes[2] == '3') return 0;
        // Returns the first matching offset. The bound i + 3 < length leaves out a candidate that
        // starts in the last three bytes, so fewer than four bytes never match.
        for (int i = 0; i + 3 < length; i++) {
            int first = bytes[i] & 0xff;
            int second = bytes[i + 1] & 0xff;
            int third = bytes[i + 2] & 0xff;
            if (first != 0xff) continue;
            // ADTS: synchronizacja, layer=00 i poprawny indeks częstotliwości próbkowania.
            if ("audio/aac".equals(mime) && (second & 0xf6) == 0xf0 &&
                    ((third >> 2) & 0xf) < 13) return i;
            // MPEG audio frame bez zarezerwowanych wartości wersji, warstwy, bitrate i częstotliwości.
            if ("audio/mpeg".equals(mime) && (second & 0xe0) == 0xe0 &&
                    (second & 0x18) != 0x08 && (second & 0x06) != 0 &&
                    (third & 0xf0) != 0xf0 && (third & 0xf0) != 0 && (third & 0x0c) != 0x0c) return i;
        }
        return -1;
    }

    public static String extension(String mime) {
        // Any value other than "audio/aac", including null, gets ".mp3".
        return "audio/aac".equals(mime) ? ".aac" : ".mp3";
    }

    /** Zastępuje znaki spoza liter, cyfr, _ i - podkreśleniem i skraca nazwę do 60 znaków. */
    public static String filename(String title) {
        // Runs of underscores collapse into one, so "Radio: Doxa!" becomes "Radio_Doxa_". The cut
        // is made at 60 UTF-16 units, and an empty title gives an empty name.
        String safe = title.replaceAll("[^\\p{L}\\p{N}_-]", "_").replaceAll("_+", "_");
        return safe.substring(0, Math.min(60, safe.length()));
    }
}
