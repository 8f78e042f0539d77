/*
 * Stand-in for the outside servers the app talks to, for tests and the start command only: an
 * Icecast-like stream server and a Radio Browser-like catalog on 127.0.0.1 with a random port.
 *   /radio.mp3        MP3 frames; icy-metaint with StreamTitle blocks when Icy-MetaData: 1 is
 *                     asked; icy-url names this server's home page
 *   /icy.aac          ADTS AAC frames behind an "ICY 200 OK" status line (old SHOUTcast style)
 *   /quiet.mp3        MP3 frames without any metadata; its title is only in /status-json.xsl
 *   /status-json.xsl  Icecast status of both MP3 mounts
 *   /                 home page whose <link rel="icon"> points at /logo.png
 *   /logo.png         a solid square
 *   /json/stations/search?name=&countrycode=  catalog search over the stations above
 * Streams are paced and end after a bounded amount of audio; every thread is a daemon.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class LocalRadioServer {
    private static LocalRadioServer shared;
    private final ServerSocket server;
    public volatile String title = "Poranek z testami";
    public volatile String quietTitle = "Audycja z katalogu";

    /** One server per test JVM; the port stays the same for every test. */
    public static synchronized LocalRadioServer shared() throws IOException {
        if (shared == null) shared = new LocalRadioServer();
        return shared;
    }

    private LocalRadioServer() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        daemon(this::accept, "Stub-server");
    }

    public String url(String path) { return "http://127.0.0.1:" + server.getLocalPort() + path; }

    private static void daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); t.start(); }

    private void accept() {
        while (true) {
            try { Socket s = server.accept(); daemon(() -> serve(s), "Stub-client"); } catch (IOException closed) { return; }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); int n;
        while ((n = in.read()) != -1 && n != '\n') if (n != '\r') b.write(n);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10_000);
            InputStream in = s.getInputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = line(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            String target = request.length > 1 ? request[1] : "/";
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            OutputStream out = s.getOutputStream();
            boolean meta = "1".equals(headers.get("icy-metadata"));
            // The request method is never checked, so a HEAD request still gets the full body,
            // unlike standard HTTP, where a HEAD reply carries no body.
            switch (path) {
                case "/radio.mp3": stream(out, "HTTP/1.0 200 OK", "audio/mpeg", mp3Frame(), meta ? 8192 : 0, true, true); break;
                case "/quiet.mp3": stream(out, "HTTP/1.0 200 OK", "audio/mpeg", mp3Frame(), 0, false, false); break;
                case "/icy.aac": stream(out, "ICY 200 OK", "audio/aacp", adtsFrame(), 0, true, false); break;
                case "/status-json.xsl": reply(out, "application/json", ("{\"icestats\":{\"source\":[{\"listenurl\":\"" + url("/radio.mp3")
                        + "\",\"title\":\"" + title + "\"},{\"listenurl\":\"http://stub.invalid:8000/quiet.mp3\",\"title\":\"" + quietTitle + "\"}]}}").getBytes(StandardCharsets.UTF_8)); break;
                case "/": reply(out, "text/html; charset=utf-8", ("<html><head><title>Stub FM</title><link rel=\"stylesheet\" href=\"/a.css\">"
                        + "<link rel=\"shortcut icon\" href=\"/logo.png\"></head><body>Stub FM</body></html>").getBytes(StandardCharsets.UTF_8)); break;
                case "/logo.png": reply(out, "image/png", logo()); break;
                case "/json/stations/search": reply(out, "application/json", search(query(target)).getBytes(StandardCharsets.UTF_8)); break;
                default: out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } catch (IOException clientGone) { }
    }

    private static void reply(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    /** About 40 KB/s for at most two minutes of real time, so a forgotten reader ends too. */
    private void stream(OutputStream out, String status, String type, byte[] frame, int metaint, boolean named, boolean homepage) throws IOException {
        out.write((status + "\r\nContent-Type: " + type + (named ? "\r\nicy-name: Stub FM" : "") + (homepage ? "\r\nicy-url: " + url("/") : "")
                + (metaint > 0 ? "\r\nicy-metaint: " + metaint : "") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        int untilMeta = metaint;
        // Each burst writes four frames and then sleeps 50 ms. After 2400 bursts the stream ends,
        // unlike a live Icecast mount, which keeps sending for as long as its source is connected.
        for (int burst = 0; burst < 2400; burst++) {
            for (int f = 0; f < 4; f++) {
                for (int i = 0; i < frame.length; ) {
                    int n = metaint > 0 ? Math.min(frame.length - i, untilMeta) : frame.length - i;
                    out.write(frame, i, n); i += n; untilMeta -= n;
                    if (metaint > 0 && untilMeta == 0) { out.write(metadata()); untilMeta = metaint; }
                }
            }
            out.flush();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    private byte[] metadata() {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units; System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding: 417 bytes. */
    public static byte[] mp3Frame() {
        byte[] frame = new byte[417];
        // Only the four header bytes are set. The other 413 bytes stay zero, so each frame carries
        // no encoded audio.
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x00;
        return frame;
    }

    /** ADTS AAC LC, 44.1 kHz, stereo, 256 bytes with the header. */
    public static byte[] adtsFrame() {
        int length = 256; byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xF1; frame[2] = (byte) 0x50; frame[3] = (byte) (0x80 | ((length >> 11) & 3));
        frame[4] = (byte) ((length >> 3) & 0xFF); frame[5] = (byte) (((length & 7) << 5) | 0x1F); frame[6] = (byte) 0xFC;
        return frame;
    }

    private static byte[] logo() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, 0x2255AA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String target) {
        Map<String, String> values = new HashMap<>();
        if (!target.contains("?")) return values;
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** Radio Browser's search: name is a case-free substring, countrycode an exact code. */
    private String search(Map<String, String> query) {
        String[][] stations = {
            {"stub-fm", "Stub FM", url("/radio.mp3"), "MP3", "Poland", "PL"},
            {"stub-aac", "Stub AAC Jazz", url("/icy.aac"), "AAC+", "Germany", "DE"},
            {"stub-gone", "Stub Gone", url("/missing.mp3"), "MP3", "Poland", "PL"}};
        String name = query.getOrDefault("name", "").toLowerCase(Locale.ROOT), country = query.getOrDefault("countrycode", "");
        StringBuilder json = new StringBuilder("[");
        for (String[] s : stations) {
            if (!s[1].toLowerCase(Locale.ROOT).contains(name) || (!country.isEmpty() && !country.equals(s[5]))) continue;
            if (json.length() > 1) json.append(',');
            // Each result carries only these eight fields and an empty favicon, unlike Radio
            // Browser, whose station records hold many more fields, such as homepage, tags and
            // bitrate.
            json.append("{\"stationuuid\":\"").append(s[0]).append("\",\"name\":\"").append(s[1]).append("\",\"url\":\"").append(s[2])
                .append("\",\"url_resolved\":\"").append(s[2]).append("\",\"codec\":\"").append(s[3]).append("\",\"country\":\"").append(s[4])
                .append("\",\"countrycode\":\"").append(s[5]).append("\",\"favicon\":\"\"}");
        }
        return json.append(']').toString();
    }
}
