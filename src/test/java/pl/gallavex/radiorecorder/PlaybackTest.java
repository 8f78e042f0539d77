/*
 * Runs playback and recording end to end. Each service test sends a command intent to
 * RadioService, waits with until(...) for a preference the service writes (the playing flag or the
 * message text), then asserts on preferences, the foreground notification and the saved file list.
 * The app, service and server fields come from Harness, and the streams come from the local stub
 * server. The last four tests check the lower pieces directly: the recording cap, ICY metadata
 * stripping, the ICY status line and the relay's request checks.
 */
package pl.gallavex.radiorecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends Harness {
    /**
     * A missing key reads as false, so a fresh store counts as stopped. Callers poll this with
     * until rather than reading it once, because playback begins on a later turn, after the stub
     * player's loader thread reports.
     */
    private boolean playing() { return Store.prefs(app).getBoolean("playing", false); }

    @Test public void listenThenStopThroughRelay() throws Exception {
        app.startForegroundService(RadioService.command(app, "PLAY"));
        until(this::playing);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The diagnostic text must mention the local relay; this is the only check here that the
        // stream went through it.
        assertTrue(Store.prefs(app).getString("playbackDiagnostic", "").contains("lokalny przekaźnik"));
        app.startService(RadioService.command(app, "STOP_PLAY"));
        deliver();
        assertFalse(playing());
        // STOP_PLAY must also stop the service itself, not just clear the flag.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void listeningStopsAfterTenDemoMinutes() throws Exception {
        app.startForegroundService(RadioService.command(app, "PLAY"));
        until(this::playing);
        // Moves the paused main looper's clock 2 s past DemoLimits.PLAY_MS, so the demo limit is
        // reached without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DemoLimits.PLAY_MS + 2000));
        assertFalse(playing());
        assertTrue(Store.prefs(app).getString("message", "").startsWith("Koniec 10-minutowego"));
    }

    @Test public void switchPlayMovesToOtherStation() throws Exception {
        app.startForegroundService(RadioService.command(app, "PLAY"));
        until(this::playing);
        Station other = StationStore.save(app, station("aac", "Stub AAC", "/icy.aac"));
        app.startForegroundService(RadioService.command(app, "SWITCH_PLAY").putExtra("station", StationStore.json(other).toString()));
        // Waiting on playing() alone would pass at once, since the first station is still playing.
        // The selected id must also change to the new station.
        until(() -> playing() && StationStore.selected(app).id.equals("aac"));
        assertEquals("Słuchasz: Stub AAC", Store.prefs(app).getString("message", ""));
    }

    @Test public void unreachableStreamFailsWithDiagnostic() throws Exception {
        // The stub server answers /missing.mp3 with a 404 through its default branch, and the
        // diagnostic must report that code.
        StationStore.select(app, StationStore.save(app, station("gone", "Gone", "/missing.mp3")));
        app.startForegroundService(RadioService.command(app, "PLAY"));
        until(() -> Store.prefs(app).getString("message", "").startsWith("Nie udało się odtworzyć"));
        assertFalse(playing());
        assertTrue(Store.prefs(app).getString("playbackDiagnostic", "").contains("HTTP 404"));
    }

    @Test public void recordNowLandsInMediaStoreAndIsListed() throws Exception {
        long now = System.currentTimeMillis();
        // Asks for a one-minute window that starts now: end is start plus 60 000 ms.
        app.startForegroundService(RadioService.command(app, "RECORD").putExtra("start", now).putExtra("end", now + 60_000));
        until(() -> Store.prefs(app).getString("message", "").startsWith("Nagrywanie trwa"));
        // 61 s lands one second past the window's end, so the recording is due to finish without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        until(() -> Store.files(app).length() == 1);
        assertTrue(Store.files(app).optJSONObject(0).optString("name").startsWith("Radio_Doxa_"));
        // Because the default is true, this passes only when the flag is stored as false.
        assertFalse(Store.prefs(app).getBoolean("recording", true));
    }

    @Test public void stopRecordingSavesWhatWasCaptured() throws Exception {
        long now = System.currentTimeMillis();
        app.startForegroundService(RadioService.command(app, "RECORD").putExtra("start", now).putExtra("end", now + 60_000));
        until(() -> Store.prefs(app).getString("message", "").startsWith("Nagrywanie trwa"));
        // Stopping early must still save exactly one file with whatever was captured so far.
        app.startService(RadioService.command(app, "STOP_RECORD"));
        until(() -> Store.files(app).length() == 1);
        // The message is also passed as the failure text, so a mismatch shows what was actually
        // stored.
        assertTrue(Store.prefs(app).getString("message", ""), Store.prefs(app).getString("message", "").startsWith("Zapisano nagranie testowe (maks. 3 min)"));
    }

    @Test public void recordingIsCappedAtThreeMinutes() {
        // Worked cases: with 0 and 0, the result is the third value (1 000) plus RECORD_MS. 50 000
        // is kept because it lies inside the cap counted from 10 000. 10 000 000 is cut to 10 000
        // + RECORD_MS.
        assertEquals(1_000 + DemoLimits.RECORD_MS, DemoLimits.recordEnd(0, 0, 1_000));
        assertEquals(50_000, DemoLimits.recordEnd(10_000, 50_000, 1_000));
        assertEquals(10_000 + DemoLimits.RECORD_MS, DemoLimits.recordEnd(10_000, 10_000_000, 1_000));
    }

    @Test public void icyMetadataIsStripped() throws Exception {
        // Trace with metaint 3: audio 1,2,3; then length byte 1, meaning 16 bytes ('T' and fifteen
        // zeros) are skipped; then audio 4,5,6; then length byte 0, meaning no text; then audio 7.
        byte[] stream = {1, 2, 3, 1, 'T', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 6, 0, 7};
        InputStream in = new IcyInputStream(new ByteArrayInputStream(stream), 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7}, out.toByteArray());
        byte[] plain = {9, 8, 7};
        // With metaint 0 the bytes pass through unchanged, and a read of up to 8 returns the 3
        // that exist.
        assertEquals(3, new IcyInputStream(new ByteArrayInputStream(plain), 0).read(new byte[8], 0, 8));
    }

    @Test public void icyStatusLineIsReadAndStreamOpens() throws Exception {
        IcyConnection icy = new IcyConnection(new URL(server.url("/icy.aac")));
        // The server's status line is "ICY 200 OK" rather than HTTP, yet the code must still come
        // out as 200.
        assertEquals(200, icy.getResponseCode());
        assertEquals("audio/aacp", icy.getContentType());
        icy.disconnect();
        try (StreamSource source = StreamSource.open(server.url("/icy.aac"))) {
            // The server sends audio/aacp, and StreamSource must report it as audio/aac.
            assertEquals("audio/aac", source.mime);
            assertTrue(source.connection instanceof IcyConnection);
        }
    }

    @Test public void relayRefusesOtherPathsAndRanges() throws Exception {
        PlaybackRelay relay = new PlaybackRelay(server.url("/radio.mp3"));
        URL url = new URL(relay.url());
        // Three cases: a path other than the relay's gives 404, a range starting past byte 0 gives
        // 416, and a range from byte 0 gives 200.
        assertTrue(ask(url, "/other", "").startsWith("HTTP/1.1 404"));
        assertTrue(ask(url, url.getPath(), "Range: bytes=100-\r\n").startsWith("HTTP/1.1 416"));
        assertTrue(ask(url, url.getPath(), "Range: bytes=0-\r\n").startsWith("HTTP/1.1 200"));
        relay.close();
    }

    private static String ask(URL relay, String path, String header) throws Exception {
        try (Socket s = new Socket(relay.getHost(), relay.getPort())) {
            OutputStream out = s.getOutputStream();
            out.write(("HEAD " + path + " HTTP/1.1\r\nHost: x\r\n" + header + "\r\n").getBytes(StandardCharsets.US_ASCII));
            // A single read of at most 64 bytes is enough for the status line. Math.max turns the
            // -1 from an early close into an empty string.
            byte[] b = new byte[64]; int n = s.getInputStream().read(b);
            return new String(b, 0, Math.max(n, 0), StandardCharsets.US_ASCII);
        }
    }
}
