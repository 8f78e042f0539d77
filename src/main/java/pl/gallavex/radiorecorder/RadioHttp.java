/*
 * Fetches a small text resource with manual redirects, a hard size limit and an overall deadline.
 * Each hop's address must pass Station.validLogo before it is opened, redirect targets included.
 * The body is buffered up to maxBytes and decoded as UTF-8.
 */
package pl.gallavex.radiorecorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Small timeout- and size-bounded download for logo URLs. */
public final class RadioHttp {
    public static String get(String address, int maxBytes, int timeoutMs) throws IOException {
        // timeoutMs is multiplied by a long, so large timeouts do not overflow int.
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        // At most four requests are made, so three redirects can still reach a final 200; a fourth
        // redirect ends the loop with an error.
        for (int redirect = 0; redirect < 4; redirect++) {
            if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                throw new InterruptedIOException("Przerwano pobieranie");
            if (Station.validLogo(address).isEmpty()) throw new IOException("Nieprawidłowy adres");
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                // Connect and read timeouts are each capped at 4 s, separate from the overall
                // deadline checked between steps.
                connection.setConnectTimeout(Math.min(timeoutMs, 4000));
                connection.setReadTimeout(Math.min(timeoutMs, 4000));
                connection.setRequestProperty("User-Agent", "RadioRecorder/1.0 (GallaVex)");
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IOException("Brak przekierowania");
                    // A relative Location is resolved against the current address, so "/logo.png"
                    // on a host's page becomes that host's /logo.png.
                    address = new URL(new URL(address), next).toString();
                    continue;
                }
                // A declared length above maxBytes is rejected before reading. An unknown length
                // (-1) passes and is caught by the running size check below.
                if (code != 200 || connection.getContentLengthLong() > maxBytes)
                    throw new IOException("Źródło niedostępne: HTTP " + code);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                            throw new InterruptedIOException("Przekroczono czas pobierania");
                        if (out.size() + count > maxBytes) throw new IOException("Odpowiedź za duża");
                        out.write(buffer, 0, count);
                    }
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally { connection.disconnect(); }
        }
        throw new IOException("Za dużo przekierowań");
    }
}
