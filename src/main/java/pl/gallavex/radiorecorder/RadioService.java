/*
 * Plays the selected station live, records at most one stream into shared audio storage, and
 * exposes a media session with a browsable favorites tree. Start intents carry a per-install
 * token; onStartCommand hands them to play, stopPlay, record or stopJob, and then refresh either
 * rebuilds the foreground notification or stops the service once neither a player nor a job is
 * left. Playback flags are mirrored into shared preferences, and syncCar reads them back to build
 * the session state. A background thread fills a Job whose volatile fields let the main thread
 * close its stream, and completion is always posted back to the main handler through finished.
 */
package pl.gallavex.radiorecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.media.MediaBrowserService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Odtwarzanie na żywo, jedno nagranie zapisywane do pliku oraz sesja multimediów dla przycisków i Android Auto. */
public final class RadioService extends MediaBrowserService {
    private static final String CHANNEL = "radio";
    /**
     * On the first call this creates a random UUID and stores it with commit. Every later call
     * returns that stored value. The method is synchronized so that two first callers cannot each
     * store a different token.
     */
    private static synchronized String commandToken(Context c) {
        SharedPreferences p = Store.prefs(c);
        String token = p.getString("privateCommandToken", "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString();
            p.edit().putString("privateCommandToken", token).commit();
        }
        return token;
    }
    /**
     * Builds an explicit intent for this service and attaches the token. onStartCommand drops any
     * non-null intent whose token does not match, so every start path, including the notification
     * actions and carPlay, goes through this helper.
     */
    public static Intent command(Context c, String action) {
        return new Intent(c, RadioService.class).setAction(action)
                .putExtra("privateCommandToken", commandToken(c));
    }
    /**
     * Timers, capture completion, the session callback and the focus listener all run on the main
     * looper, so player, job and the car fields are only touched from one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DemoLimits playbackLimit = new DemoLimits();
    /**
     * Checks the playback limit once a second. When it has expired, the tick stops playback and
     * sets carError so that syncCar reports an error state. The tick stops rescheduling itself
     * once the limit is no longer active.
     */
    private final Runnable demoTick = new Runnable() {
        @Override public void run() {
            if (playbackLimit.expired(SystemClock.elapsedRealtime())) {
                stopPlay();
                carError = "Koniec 10-minutowego odsłuchu testowego. Możesz uruchomić kolejny odsłuch.";
                Store.message(RadioService.this, carError);
                refresh();
            } else if (playbackLimit.active()) {
                main.postDelayed(this, 1000);
            }
        }
    };
    /**
     * A non-null player means playback is connecting or running, and a non-null job means a
     * recording is waiting or running. refresh uses only these two to choose between the
     * foreground notification and stopping the service.
     */
    private RadioPlayer player; private AudioFocusRequest focus; private Station playStation; private Job job;
    private final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
        stopPlay(); Store.message(RadioService.this, "Odsłuch zatrzymany po odłączeniu słuchawek."); refresh();
    }};
    private MediaSession carSession;
    private LiveInfoMonitor liveMonitor;
    private String liveText = "";
    private String carError = "";
    /**
     * Caches scaled artwork by station id. artRequested holds the ids already asked for, so each
     * station's artwork is fetched at most once per service instance, even when the fetch returns
     * nothing.
     */
    private final Map<String, Bitmap> carArt = new HashMap<>();
    private final Set<String> artRequested = new HashSet<>();
    /**
     * A change to the stations list makes connected browsers reload both the root node and the
     * favorites node.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener favoritesListener = (p, key) -> {
        if ("stations".equals(key)) {
            notifyChildrenChanged("favorites");
            notifyChildrenChanged("root");
        }
    };
    /**
     * destroying is set at the start of onDestroy, so that late finished calls skip refresh and
     * artwork callbacks do nothing.
     */
    private PowerManager.WakeLock wake; private boolean destroying;
    /**
     * The session is created before anything else because the notification's media style and
     * syncCar need carSession. From API 33, a runtime receiver needs an explicit export flag,
     * which is why the registration branches.
     */
    @Override public void onCreate() { super.onCreate(); initCar();
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Odsłuch i nagrywanie", NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); }
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, as after a system restart, passes this check with an empty action. It
        // then only reaches refresh, which stops the service if it is idle.
        if (intent != null && !commandToken(this).equals(intent.getStringExtra("privateCommandToken"))) {
            return START_NOT_STICKY;
        }
        // Any exception from a handler ends up here as carError and a message: audio focus refusal
        // from play, a precondition in record, or bad station JSON. The catch covers the case
        // where the exception has no message.
        try { String action = intent == null ? "" : intent.getAction();
            if ("PLAY".equals(action)) play();
            else if ("SWITCH_PLAY".equals(action)) {
                Station station = StationStore.from(new JSONObject(intent.getStringExtra("station")));
                // stopPlay(true) releases the old player but leaves the playback limit and its
                // tick running, unlike the other stop paths, which reset them.
                stopPlay(true); StationStore.select(this, station); play();
            } else if ("RECORD".equals(action)) record(intent.getLongExtra("start", System.currentTimeMillis()), intent.getLongExtra("end", 0),
                    intent.getStringExtra("station"));
            else if ("STOP_RECORD".equals(action)) { if (job != null) stopJob(job); else Store.message(this, "Nagrywanie nie jest włączone."); }
            else if ("STOP_PLAY".equals(action)) stopPlay();
        } catch (Exception e) { carError = e.getMessage() == null ? "Nie można uruchomić stacji." : e.getMessage();
            Store.message(this, "Błąd: " + carError); }
        refresh(); return START_NOT_STICKY;
    }
    /**
     * Uses FLAG_UPDATE_CURRENT so an existing pending intent gets the current token extra. Each
     * action uses its own request code.
     */
    private PendingIntent action(String action, int code) { return PendingIntent.getService(this, code, command(this, action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    /**
     * Syncs the session and notifies observers first, then either tears down the foreground state
     * or rebuilds the text. For example, a job whose start is still in the future, while a player
     * runs, gives the waiting text with the listening suffix and the station name.
     */
    private void refresh() { syncCar(); Store.changed(this); if (job == null && player == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return; }
        String text = (job != null ? (System.currentTimeMillis() < job.start ? "Oczekiwanie na godzinę nagrania" : "Nagrywanie do pamięci telefonu") : "Odsłuch na żywo")
                + (job != null && player != null ? " • słuchasz: " + playStation.name : "");
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_radio)
                .setContentTitle(job != null ? job.station.name : (playStation == null ? "Radio Recorder" : playStation.name)).setContentText(text)
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true);
        if (job != null) builder.addAction(new Notification.Action.Builder(null, "Zakończ nagranie", action("STOP_RECORD", 1)).build());
        if (player != null) builder.addAction(new Notification.Action.Builder(null, "Wyłącz odsłuch", action("STOP_PLAY", 2)).build());
        if (player != null) builder.setStyle(new Notification.MediaStyle().setMediaSession(carSession.getSessionToken()));
        // When playback and recording are both active the type is MEDIA_PLAYBACK | DATA_SYNC.
        // Reusing notification id 11 replaces the existing notification instead of adding a new
        // one.
        int type = (player != null ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0)
                | (job != null ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        startForeground(11, builder.build(), type); }
    /**
     * The error is set before stopJob so that finished reports it once the capture thread exits.
     * Playback is also stopped, and so is the service.
     */
    @Override public void onTimeout(int type, int id) { if (job != null) { job.error = "Android zakończył limit pracy w tle."; stopJob(job); } stopPlay(); stopSelf(); }
    /**
     * Prefixes the message with the station and device details. The result is stored as
     * playbackDiagnostic.
     */
    private String diagnostic(Station station, String message) {
        return "Radio Recorder DEMO 107 | " + station.name + " | Android " + Build.VERSION.RELEASE + " | " + Build.MANUFACTURER + " " + Build.MODEL + "\n" + message;
    }
    /**
     * Returns at once when a player already exists; switching stations relies on stopPlay clearing
     * the player first. The owner array lets each listener callback compare the current player
     * with its own. Callbacks from a player that has since been replaced or released are then
     * dropped.
     */
    private void play() { carError = ""; if (player != null) return; final Station station = StationStore.selected(this); playStation = station;
        final RadioPlayer[] owner = new RadioPlayer[1];
        player = new RadioPlayer(this, station.url, new RadioPlayer.Listener() {
            @Override public void buffering(String message) { if (player != owner[0]) return;
                Store.prefs(RadioService.this).edit().putBoolean("connectingPlay", true).putBoolean("playing", false)
                        .putString("playbackDiagnostic", diagnostic(station, message)).apply();
                Store.message(RadioService.this, message + " " + station.name); refresh(); }
            @Override public void playing(String message) { if (player != owner[0]) return;
                // Starts the limit when audio actually begins. removeCallbacks before post keeps a
                // single tick loop running, even when playing is reported more than once.
                playbackLimit.start(SystemClock.elapsedRealtime()); main.removeCallbacks(demoTick); main.post(demoTick);
                Store.prefs(RadioService.this).edit().putBoolean("connectingPlay", false).putBoolean("playing", true)
                        .putString("playbackDiagnostic", diagnostic(station, message)).apply();
                Store.message(RadioService.this, "Słuchasz: " + station.name); refresh(); }
            // Keeps the detailed message in the diagnostic preference and shows a shorter error.
            // stopPlay runs before carError is set, so the error survives into the later syncCar.
            @Override public void failed(String message) { if (player != owner[0]) return;
                Store.prefs(RadioService.this).edit().putString("playbackDiagnostic", diagnostic(station, message)).apply();
                stopPlay(); carError = "Nie udało się odtworzyć stacji. Szczegóły: Więcej → Diagnostyka odtwarzania.";
                Store.message(RadioService.this, carError); refresh(); }
        });
        owner[0] = player;
        // The flags and refresh run before focus is requested. That way the service calls
        // startForeground right away with the media playback type, because player is already
        // non-null.
        Store.prefs(this).edit().putBoolean("connectingPlay", true).putBoolean("playing", false).apply(); refresh();
        AudioManager am = getSystemService(AudioManager.class); AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Only permanent or transient focus loss stops playback. Other focus changes, such as loss
        // that may duck the volume, are ignored.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(f -> { if (f == AudioManager.AUDIOFOCUS_LOSS || f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { stopPlay(); refresh(); } }).build();
        // If focus is refused, the player that was never started is released. The exception then
        // travels up to onStartCommand, which shows its message and calls refresh.
        if (am.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Store.prefs(this).edit().putString("playbackDiagnostic", diagnostic(station, "System odmówił dostępu do dźwięku")).apply();
            stopPlay(); throw new IllegalStateException("Inna aplikacja korzysta z dźwięku. Spróbuj ponownie."); }
        player.start(); }
    private void stopPlay() { stopPlay(false); }
    /**
     * The player field is cleared before release, so callbacks raised during release fail the
     * owner check. After that the code abandons focus, resets the playing flags, stops the live
     * monitor and clears its text. Only then are the session and observers updated.
     */
    private void stopPlay(boolean keepDemoTimer) { if (!keepDemoTimer) { playbackLimit.reset(); main.removeCallbacks(demoTick); } if (player != null) { RadioPlayer p = player; player = null; p.release(); } if (focus != null) { getSystemService(AudioManager.class).abandonAudioFocusRequest(focus); focus = null; }
        Store.prefs(this).edit().putBoolean("playing", false).putBoolean("connectingPlay", false).apply();
        if (liveMonitor != null) liveMonitor.stop();
        liveText = ""; syncCar();
        Store.changed(this); }
    /**
     * Allows one job at a time, and none while planStart is set. A requestedEnd of 0 means no end
     * was given; DemoLimits.recordEnd then computes the real end from the start and the current
     * time.
     */
    private void record(long requestedStart, long requestedEnd, String target) {
        if (job != null) throw new IllegalStateException("Nagrywanie jest już uruchomione.");
        if (Store.prefs(this).getLong("planStart", 0) > 0) throw new IllegalStateException("Najpierw anuluj zaplanowane nagranie.");
        if (requestedEnd > 0 && requestedEnd <= System.currentTimeMillis()) throw new IllegalStateException("Termin zakończenia już minął.");
        final Job current = new Job();
        // Any failure while resolving the target station is rethrown as a single argument error.
        // onStartCommand then shows that error.
        try { current.station = StationSnapshot.recordingTarget(StationStore.selected(this), target); } catch (Exception invalidPlan) { throw new IllegalArgumentException("Nieprawidłowa stacja w planie."); }
        current.start = requestedStart; current.end = DemoLimits.recordEnd(requestedStart, requestedEnd, System.currentTimeMillis());
        // The job is published before refresh so that the notification shows recording and uses
        // the data sync type.
        job = current;
        refresh(); wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Doxa:Recording");
        // The wake lock timeout is the time left plus 30 s, with 60,000 ms at least and 18,060,000
        // ms at most. For an end 3 min away this gives 180,000 + 30,000 = 210,000 ms.
        wake.acquire(Math.min(18060000L, Math.max(60_000, current.end - System.currentTimeMillis() + 30_000)));
        Store.prefs(this).edit().putBoolean("recording", true).putString("recordStation", StationStore.json(current.station).toString()).putLong("recordStart", requestedStart).putLong("recordEnd", current.end).apply();
        Store.message(this, requestedStart > System.currentTimeMillis() ? "Połączenie przed rozpoczęciem planu…" : "Łączenie ze streamem do nagrania…");
        // The finish timer calls stopJob at the end time. Math.max(1, …) keeps the delay positive
        // when the end has already passed.
        current.finishTimer = () -> stopJob(current);
        main.postDelayed(current.finishTimer, Math.max(1, current.end - System.currentTimeMillis()));
        // Capture blocks on network reads, so it runs on its own thread. Its finally block always
        // posts finished back to main.
        new Thread(() -> capture(current), "Doxa-capture").start(); }
    /**
     * Sets the stop flag and closes the input and connection on a separate thread. That unblocks a
     * read in capture without doing network work on the main thread. The capture thread's finally
     * block does the rest of the cleanup.
     */
    private void stopJob(Job current) { // Zatrzymuje tylko przekazany job, nigdy nowszy.
        current.stop = true;
        new Thread(()->{try{if(current.input!=null)current.input.close();}catch(Exception ignored){} if(current.connection!=null)current.connection.disconnect();},"Doxa-close").start();
        Store.message(this, "Kończenie i zapisywanie nagrania…"); }
    private void capture(Job current) {
        OutputStream out = null; boolean firstPacket = false;
        try {
            // Copies the stream handles into the job so that stopJob can close them from another
            // thread. Reads use a 2048-byte buffer.
            StreamSource source = StreamSource.open(current.station.url); current.connection = source.connection; current.input = source.input; current.mime = source.mime; byte[] buffer = new byte[2048];
            while (!current.stop && System.currentTimeMillis() < current.end) {
                int read = current.input.read(buffer); if (read < 0) throw new IOException("Stream został przerwany.");
                // A read that returns after stop or after the end is thrown away. Data that
                // arrives before the start time is read and discarded.
                long now = System.currentTimeMillis(); if (current.stop || now >= current.end) break; if (now < current.start) continue; // łączymy wcześniej, by usunąć start-up przed planem
                // The file is only created on the first byte inside the time window. A job stopped
                // before its start therefore never gets a uri, and finished reports it as
                // cancelled. The name joins the station-based filename, the local time and the
                // extension for the stream's MIME type.
                if (out == null) { current.name = StreamRules.filename(current.station.name) + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + StreamRules.extension(current.mime);
                    ContentValues values = new ContentValues(); values.put(MediaStore.Audio.Media.DISPLAY_NAME, current.name); values.put(MediaStore.Audio.Media.MIME_TYPE, current.mime);
                    // IS_PENDING 1 keeps the entry hidden from other apps until finished clears
                    // it.
                    values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/Radio Recorder"); values.put(MediaStore.Audio.Media.IS_PENDING, 1);
                    current.uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values); if (current.uri == null) throw new IOException("Nie można utworzyć pliku w pamięci telefonu.");
                    // commit writes the active uri and name synchronously before any audio is
                    // written to the file.
                    Store.prefs(this).edit().putString("activeUri", current.uri.toString()).putString("activeName", current.name).commit();
                    out = getContentResolver().openOutputStream(current.uri, "w"); if (out == null) throw new IOException("Nie można otworzyć pliku nagrania."); }
                // The firstPacket flag makes sure the recording-in-progress message and refresh
                // are posted once per job.
                out.write(buffer, 0, read); current.bytes += read; if (!firstPacket) { firstPacket = true; main.post(() -> { Store.message(this, "Nagrywanie trwa • " + current.name); refresh(); }); }
            }
        } catch (Exception e) { if (!current.stop) current.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }
        finally { if (out != null) try { out.close(); } catch (Exception e) { current.error = "Błąd zapisu: " + e.getMessage(); } try { if (current.input != null) current.input.close(); } catch (Exception ignored) {} if (current.connection != null) current.connection.disconnect(); main.post(() -> finished(current)); }
    }
    /**
     * Runs on main after capture ends. It cancels the timer if it has not fired yet. A file with
     * zero bytes is deleted; otherwise it is published, and its entry in Store is marked partial
     * when an error was set.
     */
    private void finished(Job current) {
        if (current.finishTimer != null) main.removeCallbacks(current.finishTimer);
        if (current.uri != null) try { if (current.bytes == 0) getContentResolver().delete(current.uri, null, null); else {
            ContentValues values = new ContentValues(); values.put(MediaStore.Audio.Media.IS_PENDING, 0); getContentResolver().update(current.uri, values, null, null);
            Store.addFile(this, current.uri, current.name, current.error != null); } }
        catch (Exception e) { current.error = "Nie udało się udostępnić pliku: " + e.getMessage(); }
        // Clears the active recording keys whatever the outcome. The recordStart and recordEnd
        // keys are left in place.
        Store.prefs(this).edit().remove("activeUri").remove("activeName").putBoolean("recording", false).remove("recordStation").apply();
        // The job field is cleared only if it still points to this job. The wake lock is released
        // only while it is still held, because its timeout may already have released it.
        if (job == current) job = null; if (wake != null && wake.isHeld()) wake.release(); wake = null;
        // The message covers three cases: an error, with a note when some bytes were saved; a
        // completed file; or no data in the window, which is reported as cancelled.
        Store.message(this, current.error != null ? "Nagrywanie przerwane: " + current.error + (current.bytes > 0 ? " Zapisano dostępny fragment." : "") : (current.bytes > 0 ? "Zapisano nagranie testowe (maks. 3 min): " + current.name + " • Muzyka / Radio Recorder" : "Nagranie anulowane przed rozpoczęciem."));
        // Skipped during onDestroy, because refresh could call startForeground or stopSelf on a
        // service that is being destroyed.
        if (!destroying) refresh(); }
    /**
     * destroying is set first, so the finished call posted by the capture thread after stopJob
     * does not call refresh. The session is released last, after stopPlay has used it.
     */
    @Override public void onDestroy() { destroying=true; Store.prefs(this).unregisterOnSharedPreferenceChangeListener(favoritesListener); unregisterReceiver(noisy); if(job!=null)stopJob(job); stopPlay(); if(wake!=null&&wake.isHeld())wake.release(); if(carSession!=null)carSession.release(); super.onDestroy(); }

    /**
     * Callbacks run on the main handler. Every play request goes through carPlay, which sends
     * SWITCH_PLAY through the token-checked start path instead of calling play directly.
     */
    private void initCar() {
        carSession = new MediaSession(this, "Radio Recorder");
        carSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        carSession.setSessionActivity(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        carSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { carPlay(StationStore.selected(RadioService.this)); }
            @Override public void onPlayFromMediaId(String id, Bundle extras) {
                for (Station station : StationStore.list(RadioService.this))
                    if (station.id.equals(id)) { carPlay(station); return; }
                // When the id is no longer among the stations, only the session's error state is
                // updated. The current playback keeps running.
                carError = "Stacja nie jest już w Ulubionych. Wybierz inną stację."; syncCar();
            }
            @Override public void onPause() { stopPlay(); refresh(); }
            @Override public void onStop() { stopPlay(); refresh(); }
            @Override public void onSkipToNext() { skipCar(1); }
            @Override public void onSkipToPrevious() { skipCar(-1); }
            @Override public void onPlayFromSearch(String query, Bundle extras) {
                // An empty or blank query falls back to the plain play behaviour, which is the
                // selected station.
                if (query == null || query.trim().isEmpty()) { onPlay(); return; }
                Station found = CarStationSelection.search(StationStore.list(RadioService.this), query);
                if (found != null) carPlay(found);
                else { carError = "Nie znaleziono stacji w Ulubionych."; syncCar(); }
            }
            @Override public void onPrepare() { syncCar(); }
        }, main);
        // Publishing the token here lets browser clients that onGetRoot accepts control this
        // session.
        setSessionToken(carSession.getSessionToken());
            // Stores the text together with the id of the station it belongs to, then updates the
            // session metadata.
            liveMonitor = new LiveInfoMonitor(text -> { liveText = text;
                Store.prefs(this).edit().putString("liveStation", playStation == null ? "" : playStation.id)
                        .putString("liveText", text).apply();
                publishMetadata(); Store.changed(this); });
        Store.prefs(this).registerOnSharedPreferenceChangeListener(favoritesListener);
        syncCar();
    }
    @Override public BrowserRoot onGetRoot(String client, int uid, Bundle hints) {
        // Pakiet klienta musi należeć do podanego UID; dostęp mają: własny proces, system,
        // Android Auto, aplikacja Google, GMS oraz posiadacze MEDIA_CONTENT_CONTROL.
        String[] packages = getPackageManager().getPackagesForUid(uid);
        // The client must name a package that really belongs to the calling uid. Otherwise a
        // caller could claim another package's name.
        boolean packageOk = packages != null && Arrays.asList(packages).contains(client);
        // The caller is allowed in when it is this app's uid, the system uid, one of the listed
        // packages, or a holder of MEDIA_CONTENT_CONTROL.
        boolean trusted = uid == android.os.Process.myUid() || uid == android.os.Process.SYSTEM_UID || "com.google.android.projection.gearhead".equals(client) || "com.google.android.googlequicksearchbox".equals(client) || "com.google.android.gms".equals(client) || checkPermission(android.Manifest.permission.MEDIA_CONTENT_CONTROL, -1, uid) == PackageManager.PERMISSION_GRANTED;
        // Returning null refuses the browser connection.
        return packageOk && trusted ? new BrowserRoot("root", null) : null;
    }
    /**
     * Builds a two-level tree: root holds one browsable favorites node, and favorites holds one
     * playable item per stored station. Any other parent id gets an empty list.
     */
    @Override public void onLoadChildren(String parent, Result<List<MediaBrowser.MediaItem>> result) {
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        if ("root".equals(parent)) items.add(new MediaBrowser.MediaItem(new MediaDescription.Builder()
                .setMediaId("favorites").setTitle("Ulubione stacje").setSubtitle("Radio Recorder • Acme Audio").build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        else if ("favorites".equals(parent)) for (Station station : StationStore.list(this)) {
            MediaDescription.Builder b = new MediaDescription.Builder().setMediaId(station.id).setTitle(station.name)
                    .setSubtitle(station.country + " • " + station.codec);
            // Uses cached artwork when there is some. Otherwise it starts the one-time request,
            // which later makes browsers reload the favorites list.
            Bitmap art = carArt.get(station.id); if (art != null) b.setIconBitmap(art); requestCarArt(station);
            items.add(new MediaBrowser.MediaItem(b.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE)); }
        result.sendResult(items); }
    private void requestCarArt(Station station) {
        if (destroying || !artRequested.add(station.id)) return; // Jedna próba na stację zapobiega pętli notify->load->notify.
        StationArtwork.forCar(getApplicationContext(), station, art -> {
            if (destroying || art == null) return;
            // Scales so that the longer side is at most 128 px, and never enlarges. For example,
            // 512×256 gives a ratio of 0.25 and a 128×64 result, while 100×50 keeps a ratio of 1.
            // Math.max(1, …) stops either side from rounding down to 0.
            int longSide = Math.max(art.getWidth(), art.getHeight());
            float ratio = Math.min(1f, 128f / longSide);
            Bitmap scaled = Bitmap.createScaledBitmap(art, Math.max(1, Math.round(art.getWidth() * ratio)),
                    Math.max(1, Math.round(art.getHeight() * ratio)), true);
            // Caching the bitmap and then notifying makes onLoadChildren reload. artRequested
            // stops that reload from asking for the same artwork again.
            carArt.put(station.id, scaled); notifyChildrenChanged("favorites"); publishMetadata(); }); }
    /**
     * Looks up the station next to the selected one in the stored list, in the given direction (+1
     * for next, −1 for previous), and plays it.
     */
    private void skipCar(int direction) { carPlay(CarStationSelection.adjacent(StationStore.list(this), StationStore.selected(this).id, direction)); }
    private void carPlay(Station station) { carError = ""; Intent intent = command(this, "SWITCH_PLAY").putExtra("station", StationStore.json(station).toString());
        // If the start is refused, only carError is set and the session is updated.
        try { startForegroundService(intent); } catch (Exception e) { carError = "Nie można uruchomić odtwarzania. Otwórz aplikację na telefonie."; syncCar(); } }
    private void syncCar() {
        // Error takes priority over buffering, buffering over playing, and playing over stopped.
        // For example, with carError set and playing true the state is STATE_ERROR, yet the speed
        // stays 1 because it depends only on playing.
        if (carSession == null) return; boolean playing = Store.prefs(this).getBoolean("playing", false);
        boolean buffering = Store.prefs(this).getBoolean("connectingPlay", false);
        int state = !carError.isEmpty() ? PlaybackState.STATE_ERROR : buffering ? PlaybackState.STATE_BUFFERING : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_STOPPED;
        PlaybackState.Builder playback = new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackState.ACTION_PLAY_FROM_SEARCH | PlaybackState.ACTION_PREPARE | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1f : 0f);
        if (!carError.isEmpty()) playback.setErrorMessage(carError);
        carSession.setPlaybackState(playback.build()); carSession.setActive(true);
        // While idle, the monitor is told about the selected station with playing false.
        Station current = playStation != null ? playStation : StationStore.selected(this);
        if (liveMonitor != null) liveMonitor.update(current, playing);
            publishMetadata();
    }
    private void publishMetadata() { if (carSession == null || destroying) return;
        // The playing station is used only while a player exists. Otherwise the metadata shows the
        // currently selected station.
        Station current = player != null && playStation != null ? playStation : StationStore.selected(this);
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, current.id)
                .putString(MediaMetadata.METADATA_KEY_TITLE, current.name)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, current.name)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, liveText.replace("TERAZ NA ANTENIE\n", ""))
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, liveText.replace("TERAZ NA ANTENIE\n", ""));
        Bitmap art = carArt.get(current.id); if (art != null) { metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
            metadata.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, art); }
            // Asks for this station's artwork. The call does nothing if the artwork was already
            // requested.
            carSession.setMetadata(metadata.build()); requestCarArt(current); }
    /**
     * Job fields are set on main before the capture thread starts. stop, input and connection are
     * written or closed across threads, so they are volatile.
     */
    static final class Job { Station station; long start, end, bytes; String mime, name, error; Uri uri;
        volatile HttpURLConnection connection; volatile InputStream input; volatile boolean stop;
        Runnable finishTimer; }
}
