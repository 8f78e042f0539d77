/*
 * Drives MainActivity's screens under Robolectric by finding views through their labels with
 * AppStartTest.button and views. Each test clicks, lets the main looper run what the click posted,
 * then checks started intents, toasts, dialog contents and the stores. One activity is built
 * lazily per test and reused, so shadowOf(activity) sees every intent it started. The car test
 * skips the activity: it builds RadioService directly and calls its session callback.
 */
package pl.gallavex.radiorecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.gallavex.radiorecorder.AppStartTest.button;
import static pl.gallavex.radiorecorder.AppStartTest.views;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Harness {
    /**
     * Stays null in tests that never call screen(), such as the car test.
     */
    private MainActivity activity;

    private View screen() {
        // Built only once, so later lookups and shadowOf(activity) refer to the same instance.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity.getWindow().getDecorView();
    }

    /** Clicks and lets the main looper run what the click posted (dialog buttons, onShow). */
    private static void click(View view) { view.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Returns the most recently shown dialog. After a click opens a confirmation, this is the
     * confirmation, so a test that needs the earlier dialog keeps it in a local first.
     */
    private static AlertDialog latest() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    private static View row(AlertDialog dialog, int position) {
        ListView list = views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        // Asks the first ListView's adapter for the row view directly, so that buttons inside a
        // row can be found and clicked by their label.
        return list.getAdapter().getView(position, null, list);
    }

    @Test public void favouritesPlayAndRemove() {
        // Adds a second station, so the favourites list holds two rows: the existing one at 0 and
        // Stub FM at 1.
        StationStore.save(app, station("fm", "Stub FM", "/radio.mp3"));
        click(button(screen(), "♡  Ulubione"));
        click(button(row(latest(), 1), "Wybierz"));
        // Choosing a row must start the service with SWITCH_PLAY and the station as JSON.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("SWITCH_PLAY", play.getAction());
        assertTrue(play.getStringExtra("station").contains("Stub FM"));

        click(button(screen(), "♡  Ulubione"));
        AlertDialog favourites = latest();
        // Row 0 is refused, but only after the confirmation is accepted, and a toast names the
        // reason.
        click(button(row(favourites, 0), "Usuń"));
        click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Najpierw wybierz inną stację.", ShadowToast.getTextOfLatestToast());
        // Uses the saved favourites dialog, because latest() now returns the confirmation.
        click(button(row(favourites, 1), "Usuń"));
        click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, StationStore.list(app).size());
    }

    @Test public void addOwnStationChecksStreamAndRejectsInvalidEntry() throws Exception {
        click(button(screen(), "+ Dodaj własną stację"));
        AlertDialog dialog = latest();
        View form = dialog.getWindow().getDecorView();
        views(form, EditText.class).get(0).setText("Moje Radio");
        views(form, EditText.class).get(1).setText("strona.pl/radio");
        // "strona.pl/radio" must be rejected with a toast while the dialog stays open and nothing
        // is saved; the store still holds only its one station.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(1, StationStore.list(app).size());

        views(form, EditText.class).get(1).setText(server.url("/radio.mp3"));
        click(button(form, "Sprawdź połączenie"));
        // The check runs against /radio.mp3, whose Content-Type is audio/mpeg, so the form shows
        // that type once the probe returns.
        until(() -> AppStartTest.shows(form, "Połączenie działa: audio/mpeg"));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        assertTrue(StationStore.list(app).stream().anyMatch(s -> s.name.equals("Moje Radio")));
    }

    @Test public void recordingsOpenShareDelete() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "Doxa.mp3");
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        // Inserts a real MediaStore row so the listed recording has a content URI that can be
        // opened, shared and deleted.
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        Store.addFile(app, uri, "Doxa.mp3", false);
        click(button(screen(), "Nagrania"));
        click(button(screen(), "▶  Otwórz"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());
        assertEquals("audio/mpeg", open.getType());

        click(button(screen(), "Opcje"));
        // Item 0 of the options list shares: the started intent is a chooser wrapping ACTION_SEND.
        shadowOf(latest()).clickOnItem(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        click(button(screen(), "Opcje"));
        // Item 1 deletes after confirmation. The file list is emptied, the MediaStore row goes
        // away, and the empty-state text appears.
        shadowOf(latest()).clickOnItem(1);
        click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, Store.files(app).length());
        // The test expects the resolver to throw for this URI once its row has been deleted.
        assertThrows(Exception.class, () -> app.getContentResolver().getType(uri));
        assertTrue(AppStartTest.shows(screen(), "Tutaj pojawi się Twoje pierwsze nagranie."));
    }

    @Test public void diagnosticsHelpAboutAndContact() {
        click(button(screen(), "Diagnostyka odtwarzania"));
        // With no playback tried yet, the diagnostics dialog must say that there have been no
        // attempts.
        assertTrue(shadowOf(latest()).getMessage().toString().contains("Brak prób odtwarzania"));
        click(button(screen(), "Pomoc i ustawienia telefonu"));
        assertEquals("Radio Recorder • pomoc", shadowOf(latest()).getTitle().toString());
        click(button(screen(), "O aplikacji • prawa • prywatność"));
        assertEquals(LegalText.TEXT, shadowOf(latest()).getMessage().toString());
        click(button(screen(), "Kontakt z NovaWave"));
        // The contact button must start ACTION_SENDTO with a mailto: URI.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:kontakt@novawave.example", mail.getDataString());
    }

    @Test public void carBrowsePlayFromIdSearchAndSkip() throws Exception {
        StationStore.save(app, station("jazz", "Jazz Stub", "/icy.aac"));
        // Builds the service directly and stores it in the inherited field, so no activity is
        // involved.
        service = Robolectric.buildService(RadioService.class).create().get();
        // The root is given for this app's own package and uid, and refused (null) for a foreign
        // package.
        assertNotNull(service.onGetRoot(app.getPackageName(), Process.myUid(), null));
        assertNull(service.onGetRoot("com.example.other", 4321, null));
        // Robolectric does not route a controller's transport calls to the session, so the test
        // calls the callback the service registered, as the session would.
        MediaSession.Callback car = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "carSession"), "mCallback"), "mCallback");

        // The search phrase contains the station's name, and the selection is expected to move to
        // "jazz".
        car.onPlayFromSearch("włącz jazz stub", null);
        until(() -> StationStore.selected(app).id.equals("jazz"));
        // Skipping must move the selection away from "jazz".
        car.onSkipToNext();
        until(() -> !StationStore.selected(app).id.equals("jazz"));
        // Playing by media id selects the station with that id and sets the playing flag.
        car.onPlayFromMediaId("jazz", null);
        until(() -> StationStore.selected(app).id.equals("jazz") && Store.prefs(app).getBoolean("playing", false));
    }
}
