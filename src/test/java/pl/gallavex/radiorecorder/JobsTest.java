/*
 * Robolectric tests for command parsing, car station choice, station validation, catalog search
 * with the decoder check, live titles, logo discovery and planned recording, all against the stub
 * server set up by Harness.
 */
package pl.gallavex.radiorecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Harness {
    private AlarmManager alarms() { return app.getSystemService(AlarmManager.class); }

    /**
     * A bare station name is a select-only command. Playback starts through service intents, so
     * until() keeps delivering them until the "playing" preference appears.
     */
    @Test public void typedCommandSelectsAndPlaysNamedStation() throws Exception {
        StationStore.save(app, station("fm", "Stub FM", "/radio.mp3"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        AppStartTest.views(root, EditText.class).get(0).setText("Stub FM");
        AppStartTest.button(root, "Wykonaj komendę").performClick();
        until(() -> Store.prefs(app).getBoolean("playing", false));
        assertEquals("fm", StationStore.selected(app).id);
    }

    /**
     * "radio doxa" and "radio doxa kids" both occur as whole words, and the longer one wins.
     * Cutting it out leaves "nagraj przez 3 minuty". The "!" is expected not to block the
     * select-only match. "doxakids" is not a whole word, so nothing matches.
     */
    @Test public void commandRulesLongestNameWholeWords() {
        List<Station> list = Arrays.asList(station("a", "Radio Doxa", "/a.mp3"), station("b", "Radio Doxa Kids", "/b.mp3"));
        StationCommands.Result r = StationCommands.resolve("Nagraj Radio Doxa Kids przez 3 minuty", list);
        assertEquals("b", r.station.id); assertFalse(r.selectOnly); assertEquals("nagraj przez 3 minuty", r.command);
        assertTrue(StationCommands.resolve("wybierz radio doxa!", list).selectOnly);
        assertNull(StationCommands.resolve("nagraj radio doxakids", list).station);
    }

    /**
     * "radio lodz" matches the accent-free name exactly. "włącz jazz" only contains "jazz", so the
     * third loop finds it. Skipping wraps: from "b" (index 1) +1 gives floorMod(2, 2) = 0, so "a";
     * from "a" (index 0) -1 gives floorMod(-1, 2) = 1, so "b".
     */
    @Test public void carSearchAndSkipWrap() {
        List<Station> list = Arrays.asList(station("a", "Radio Łódź", "/a.mp3"), station("b", "Jazz", "/b.mp3"));
        assertEquals("a", CarStationSelection.search(list, "radio lodz").id);
        assertEquals("b", CarStationSelection.search(list, "włącz jazz").id);
        assertNull(CarStationSelection.search(list, "rock"));
        assertEquals("a", CarStationSelection.adjacent(list, "b", 1).id);
        assertEquals("b", CarStationSelection.adjacent(list, "a", -1).id);
    }

    /**
     * A blank name and a non-HTTP stream throw, while a bad logo is only blanked: a logo with user
     * info, or a "javascript:" address with no host, gives "".
     */
    @Test public void stationRejectsInvalidInput() {
        assertThrows(IllegalArgumentException.class, () -> new Station("x", "  ", server.url("/a.mp3"), "MP3", ""));
        assertThrows(IllegalArgumentException.class, () -> new Station("x", "A", "ftp://host/a.mp3", "MP3", ""));
        assertEquals("", Station.validLogo("https://user:pw@host/logo.png"));
        assertEquals("", new Station("x", "A", server.url("/a.mp3"), "MP3", "", "javascript:alert(1)").logo);
    }

    /**
     * Only an MP3 decoder is registered, so the verified AAC entry must be dropped. The verified
     * MP3 entry can be saved as a favourite.
     */
    @Test public void catalogSearchVerifiesAndSavesPlayableStation() throws Exception {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)).build()).build());
        MultiCatalog.Results results = MultiCatalog.search("Stub", "");
        assertTrue(results.message.contains("Icecast niedostępny"));
        MultiCatalog.Entry fm = null, aac = null;
        for (MultiCatalog.Entry e : results.entries) { if (e.station.name.equals("Stub FM")) fm = e; if (e.station.name.equals("Stub AAC Jazz")) aac = e; }
        MultiCatalog.Entry ok = AudioCompatibility.check(MultiCatalog.verify(fm));
        assertNotNull(ok);
        assertNull("no AAC decoder on this phone", AudioCompatibility.check(MultiCatalog.verify(aac)));
        StationStore.save(app, ok.station);
        assertTrue(StationStore.list(app).stream().anyMatch(s -> s.name.equals("Stub FM")));
    }

    /**
     * quiet.mp3 gets its title from the status page. other.mp3 has no mount with that path, so the
     * result is "".
     */
    @Test public void liveTitleFromIcyAndFromStatusPage() throws Exception {
        LiveInfoClient.Result icy = new LiveInfoClient.Request().fetch(server.url("/radio.mp3"));
        assertEquals(server.title, icy.title);
        assertEquals(server.quietTitle, BroadcasterInfo.live(server.url("/quiet.mp3")));
        assertEquals("", BroadcasterInfo.live(server.url("/other.mp3")));
    }

    /**
     * The station has no logo, so the icon comes from its icy-url page. The second wait checks
     * that the found address was written back to the store.
     */
    @Test public void logoFoundOnIcyUrlPage() throws Exception {
        Station bare = StationStore.save(app, station("logo-less", "Stub FM", "/radio.mp3"));
        ImageView view = new ImageView(app);
        StationArtwork.load(view, bare);
        until(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 64);
        until(() -> StationStore.list(app).stream().anyMatch(s -> s.logo.equals(server.url("/logo.png"))));
    }

    /**
     * The first call, made before exact alarms are allowed and without a station, must throw
     * IllegalStateException.
     */
    @Test public void plannedRecordingStartsFromAlarmAndCancelAndBootRestore() throws Exception {
        long start = System.currentTimeMillis() + 60_000;
        assertThrows(IllegalStateException.class, () -> Plans.schedule(app, start, start + 60_000));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Plans.schedule(app, start, start + 60_000, StationStore.selected(app));
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        // A non-boot intent consumes the plan: planStart is cleared before the RECORD intent, and
        // the recording keeps the planned start time.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(0, Store.prefs(app).getLong("planStart", 0));
        deliver();
        assertTrue(Store.prefs(app).getBoolean("recording", false));
        assertEquals(start, Store.prefs(app).getLong("recordStart", 0));

        // Imitates a reboot by leaving plan keys but no alarm; the boot broadcast must arm exactly
        // one. Cancelling then clears both the alarm and planStart.
        Store.prefs(app).edit().putLong("planStart", start + 600_000).putLong("planEnd", start + 700_000).commit();
        shadowOf(alarms()).getScheduledAlarms().clear();
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        Plans.cancel(app);
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertEquals(0, Store.prefs(app).getLong("planStart", 0));
    }
}
