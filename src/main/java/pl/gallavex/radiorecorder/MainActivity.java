/*
 * Builds the whole screen in code as three tab pages (radio, recordings, more) stacked inside one
 * scroll view, with a fixed tab bar below. Button presses, dialogs, typed text and spoken phrases
 * all funnel into execute or the dialog handlers. Those either send an action intent to
 * RadioService or hand a time window to Plans; the activity never records audio itself. State
 * comes back through the preferences returned by Store.prefs. A broadcast receiver calls render on
 * each update action, and a one-second ticker calls renderStatus while the activity is started.
 * onCreate must build every view before onStart renders, and onStart and onStop register and
 * remove the receiver and ticker as a pair.
 */
package pl.gallavex.radiorecorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Palette used by background(), text() and button(); button() gives white text only when the
     * background is RED or NAVY, and ink text otherwise.
     */
    private static final int CREAM = 0xFFF7F4EB;
    private static final int INK = 0xFF171717;
    private static final int MUTED = 0xFF62615E;
    private static final int NAVY = 0xFF141414;
    private static final int RED = 0xFFD60070;
    private static final int YELLOW = 0xFFCCFF00;
    /**
     * Every time here is computed in this fixed zone rather than the device default. Commands, the
     * schedule dialog defaults and the epoch conversion of a plan therefore mean wall-clock time
     * in Warsaw whatever the phone's own zone setting.
     */
    private static final ZoneId ZONE = ZoneId.of("Europe/Warsaw");
    /**
     * The page currently being filled during onCreate. card() appends to whatever root points at,
     * so it is reassigned to pages[1] and then pages[2] before those pages are built, and it is
     * left pointing at the last page afterwards.
     */
    private LinearLayout root;
    private TextView nowPlaying;
    private TextView liveStatus;
    private ImageView stationLogo;
    private Button listen;
    private TextView status;
    private TextView recordStatus;
    private TextView planStatus;
    private TextView recordingDetail;
    private TextView stationName;
    private LiveInfoController liveInfo;
    private LinearLayout filesBox;
    private EditText command;
    private Button record;
    private Button stopRecording;
    private ScrollView scroll;
    /**
     * Key of the logo last loaded, made of station id, logo and playing flag. renderStatus reloads
     * artwork only when this key changes, so the per-second ticker does not reload the image every
     * tick.
     */
    private String artworkKey = "";
    /**
     * pages and tabs share indexes 0 to 2, which showTab uses to show one page and highlight the
     * matching tab.
     */
    private final LinearLayout[] pages = new LinearLayout[3];
    private final Button[] tabs = new Button[3];
    private int selectedTab = 0;
    /**
     * Bound to the main looper, so the ticker touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each update broadcast triggers a full render, which also rebuilds the recordings list, not
     * just the status texts.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) { render(); }
    };
    /**
     * Reposts itself one second later after each run until onStop removes it. It refreshes status
     * only; the file list changes only on render.
     */
    private final Runnable ticker = new Runnable() {
        public void run() {
            renderStatus();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Converts density-independent pixels to pixels, rounded to nearest; for example 18 dp at
     * density 2.75 gives 49.5 + 0.5 = 50 px.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Solid rounded rectangle; radius is given in dp and converted here.
     */
    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Size is passed to setTextSize, so it is in scaled pixels; every label gets 2 dp of extra
     * line spacing.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setLineSpacing(dp(2), 1.0f);
        return view;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Adds a 1 px wide, fixed-height blank view as vertical spacing.
     */
    private void space(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Has a side effect: the new card is appended to the current root with a 14 dp bottom margin.
     * The call order in onCreate therefore decides where each card lands.
     */
    private LinearLayout card() {
        LinearLayout layout = vertical();
        layout.setPadding(dp(18), dp(18), dp(18), dp(18));
        layout.setBackground(background(0xffffffff, 20));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(14);
        root.addView(layout, params);
        return layout;
    }

    private Button button(String label, int color, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(color == RED || color == NAVY
                ? 0xffffffff : INK);
        button.setBackground(background(color, 13));
        button.setMinHeight(dp(50));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        // The click listener only forwards to the supplied Runnable, so a caller can replace it
        // later with its own listener.
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Places two buttons side by side with equal weight and an 8 dp gap after the first.
     */
    private void pair(LinearLayout parent, Button first, Button second) {
        LinearLayout line = new LinearLayout(this);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        left.rightMargin = dp(8);
        line.addView(first, left);
        line.addView(second, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(line);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Plans.restore runs before any view is built or rendered.
        Plans.restore(this);
        getWindow().setStatusBarColor(NAVY);
        getWindow().setNavigationBarColor(NAVY);
        // The window is drawn behind the system bars: on API 30 and above through
        // setDecorFitsSystemWindows, and below that through the legacy layout flags. The insets
        // listener below then pads the container back so content stays clear of the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        LinearLayout container = vertical();
        container.setBackgroundColor(NAVY);
        setContentView(container);
        container.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above the keyboard insets are included too, so the bottom padding
                // grows while the keyboard is open. The insets are returned unconsumed.
                Insets padding = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(8), dp(16), dp(8));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.brand_mark);
        header.addView(mark, new LinearLayout.LayoutParams(dp(42), dp(42)));
        header.addView(text("Radio Recorder", 22, 0xffffffff, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton voice = new ImageButton(this);
        voice.setImageResource(R.drawable.ic_microphone);
        voice.setBackground(background(YELLOW, 16));
        voice.setPadding(dp(12), dp(12), dp(12), dp(12));
        voice.setContentDescription("Przytrzymaj, aby wydać komendę głosową");
        voice.setTooltipText("Przytrzymaj mikrofon i powiedz komendę");
        // A plain tap only shows a hint toast; speech recognition starts on a long press, handled
        // just below.
        voice.setOnClickListener(v -> Toast.makeText(this,
            "Przytrzymaj mikrofon, aby mówić", Toast.LENGTH_SHORT).show());
        voice.setOnLongClickListener(v -> { voice(); return true; });
        header.addView(voice, new LinearLayout.LayoutParams(dp(52), dp(52)));
        container.addView(header);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(CREAM);
        // Height 0 with weight 1 lets the scroll view take all space left between the header and
        // the tab bar added at the end of onCreate.
        container.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout holder = vertical();
        scroll.addView(holder);
        // All three pages live in the same scroll content; showTab hides all but the selected one.
        for (int i = 0; i < pages.length; i++) {
            pages[i] = vertical();
            pages[i].setPadding(dp(16), dp(16), dp(16), dp(24));
            holder.addView(pages[i]);
        }
        root = pages[0];

        ImageView hero = new ImageView(this) {
            // Scales the image to cover the view, anchored slightly above center.
            @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                super.onSizeChanged(width, height, oldWidth, oldHeight);
                // Without a drawable there are no intrinsic sizes to compute with, so the matrix
                // is left as it was.
                if (getDrawable() == null) return;
                // The larger of the two ratios makes the scaled image cover both dimensions. The
                // overflow is split evenly left and right, and 18% of it goes above the view. For
                // a 1000x400 view and a 500x500 drawable, scale = max(2, 0.8) = 2, so the image is
                // 1000x1000, the x shift is 0 and the y shift is (400 - 1000) * 0.18 = -108 px.
                float scale = Math.max(width / (float) getDrawable().getIntrinsicWidth(),
                    height / (float) getDrawable().getIntrinsicHeight());
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate((width - getDrawable().getIntrinsicWidth() * scale) / 2f,
                    (height - getDrawable().getIntrinsicHeight() * scale) * 0.18f);
                setImageMatrix(matrix);
            }
        };
        hero.setImageResource(R.drawable.graffiti_hero);
        hero.setScaleType(ImageView.ScaleType.MATRIX);
        hero.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.setBackground(background(NAVY, 22));
        // Clipping to the outline of the rounded background keeps the image inside the rounded
        // corners.
        hero.setClipToOutline(true);
        root.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(154)));
        space(root, 12);
        root.addView(text("WERSJA TESTOWA • radio do 10 min • nagranie do 3 min",
            14, RED, true));
        space(root, 12);

        LinearLayout listenCard = card();
        LinearLayout stationMenu = new LinearLayout(this);
        stationMenu.setGravity(Gravity.CENTER_VERTICAL);
        stationLogo = new ImageView(this);
        stationLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stationLogo.setPadding(dp(5), dp(5), dp(5), dp(5));
        stationLogo.setBackground(background(CREAM, 14));
        stationMenu.addView(stationLogo, new LinearLayout.LayoutParams(dp(68), dp(68)));
        LinearLayout heading = vertical();
        heading.setPadding(dp(12), 0, 0, 0);
        // Only the initial name; renderStatus rewrites it every tick from StationStore.selected.
        stationName = text(StationStore.selected(this).name, 22, INK, true);
        heading.addView(stationName);
        nowPlaying = text("Informacje o audycji pojawią się po włączeniu radia",
            14, RED, false);
        nowPlaying.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        heading.addView(nowPlaying);
        // LiveInfoController writes into nowPlaying. It is driven by update calls from showTab and
        // renderStatus, and stopped in onStop.
        liveInfo = new LiveInfoController(nowPlaying);
        liveStatus = text("Gotowe do słuchania", 14, MUTED, false);
        heading.addView(liveStatus);
        stationMenu.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        listenCard.addView(stationMenu);
        stationMenu.setOnClickListener(v -> StationDialogs.quick(this));
        stationMenu.setFocusable(true);
        stationMenu.setContentDescription("Zmień stację. Otwórz wysuwaną listę ulubionych");
        stationMenu.addView(text("⌄", 24, RED, true),
            new LinearLayout.LayoutParams(dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
        space(listenCard, 14);
        // Reads the preferences at click time. While playing or still connecting, the button sends
        // STOP_PLAY; otherwise it sends PLAY. Start and end are 0 because neither applies.
        listen = button("▶  Słuchaj", NAVY, () -> send(Store.prefs(this)
            .getBoolean("playing", false)
            || Store.prefs(this).getBoolean("connectingPlay", false) ? "STOP_PLAY" : "PLAY", 0, 0));
        listenCard.addView(listen, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        space(listenCard, 10);
        record = button("●  Nagrywaj", RED, () -> {
            // A running recording is stopped by passing the text "stop" through execute, the same
            // path a typed or spoken command takes; otherwise the quick recording dialog opens.
            if (Store.prefs(this).getBoolean("recording", false)) execute("stop");
            else recordingDialog();
        });
        record.setTextSize(18);
        listenCard.addView(record, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        space(listenCard, 10);
        recordStatus = text("Nagrywanie wyłączone", 14, INK, true);
        listenCard.addView(recordStatus);
        space(listenCard, 6);
        status = text("Gotowe. Nagrywanie nie wymaga odsłuchu.", 13, MUTED, false);
        // Polite live region, so screen readers announce message changes written by renderStatus.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        listenCard.addView(status);
        space(listenCard, 12);
        pair(listenCard, button("⌕  Szukaj stacji", YELLOW,
                () -> StationDialogs.search(this)),
            button("♡  Ulubione", CREAM, () -> StationDialogs.open(this)));

        LinearLayout voiceCard = card();
        voiceCard.addView(text("NAGRYWANIE KOMENDĄ GŁOSOWĄ", 12, RED, true));
        space(voiceCard, 8);
        voiceCard.addView(text("Przytrzymaj mikrofon u góry po prawej i powiedz:\n"
            + "„nagraj przez 3 minuty”\n"
            + "„nagraj Doxa przez 3 minuty”\n"
            + "„nagraj jutro od 14:00 do 14:03”\n"
            + "„stop” — zakończ zapis",
            14, INK, false));

        root = pages[1];
        root.addView(text("Moje nagrania", 28, INK, true));
        space(root, 6);
        root.addView(text("Zapisane na telefonie • Muzyka / Radio Recorder", 13, MUTED, false));
        space(root, 16);
        pair(root, button("Nagraj teraz", RED, this::recordingDialog),
            button("Zaplanuj", NAVY, this::scheduleDialog));
        space(root, 16);
        LinearLayout recordingCard = card();
        // recordingDetail mirrors recordStatus on this page; renderStatus copies the text across.
        recordingDetail = text("Nagrywanie wyłączone", 16, INK, true);
        recordingCard.addView(recordingDetail);
        space(recordingCard, 8);
        stopRecording = button("Zakończ nagranie", RED, () -> execute("stop"));
        recordingCard.addView(stopRecording);
        LinearLayout filesCard = card();
        filesBox = vertical();
        filesCard.addView(filesBox);
        LinearLayout planCard = card();
        planCard.addView(text("HARMONOGRAM", 12, RED, true));
        space(planCard, 12);
        planStatus = text("Brak zaplanowanego nagrania", 17, INK, true);
        planCard.addView(planStatus);
        space(planCard, 12);
        planCard.addView(text("Czas Polski • Europe/Warsaw\n"
            + "Jeden plan • maksymalnie 3 minuty\n"
            + "Stację do nagrania wybierasz niezależnie od odsłuchu.",
            14, MUTED, false));
        space(planCard, 16);
        pair(planCard, button("Ustaw termin", NAVY, this::scheduleDialog),
            button("Anuluj plan", CREAM, () -> {
                // A stored planStart above 0 is taken to mean a pending plan. Confirming runs the
                // text "anuluj plan" through execute, like a typed command.
                if (Store.prefs(this).getLong("planStart", 0) > 0) {
                    new AlertDialog.Builder(this)
                        .setTitle("Anulować nagranie?")
                        .setMessage("Usuniemy oczekujący plan.")
                        .setPositiveButton("Anuluj plan",
                            (dialog, which) -> execute("anuluj plan"))
                        .setNegativeButton("Zostaw", null)
                        .show();
                } else {
                    feedback("Nie ma planu do anulowania.");
                }
            }));
        space(root, 12);
        root.addView(button("Pomoc z nagrywaniem w tle", CREAM, this::help));

        root = pages[2];
        root.addView(text("Więcej możliwości", 28, INK, true));
        space(root, 16);
        root.addView(button("Diagnostyka odtwarzania", CREAM, () -> {
            // Fixed header line plus whatever playbackDiagnostic holds in preferences, with a
            // fallback message when nothing has been stored; the same text is copied by the
            // neutral button.
            String diagnostic = "Radio Recorder 1.0 DEMO 107\n"
                + Store.prefs(this).getString("playbackDiagnostic",
                    "Brak prób odtwarzania w tej wersji.");
            new AlertDialog.Builder(this).setTitle("Diagnostyka odtwarzania")
                .setMessage(diagnostic).setPositiveButton("Zamknij", null)
                .setNeutralButton("Kopiuj", (dialog, which) -> {
                    android.content.ClipboardManager clipboard =
                        getSystemService(android.content.ClipboardManager.class);
                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText(
                        "Radio Recorder", diagnostic));
                    Toast.makeText(this, "Skopiowano diagnostykę",
                        Toast.LENGTH_SHORT).show();
                }).show();
        }));
        space(root, 8);
        LinearLayout advanced = card();
        // card() has already appended the advanced card at the end of this page; it starts hidden
        // and is toggled by the button below.
        advanced.setVisibility(View.GONE);
        Button toggle = button("Wpisz komendę tekstową", CREAM, () ->
            advanced.setVisibility(advanced.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE));
        // Inserting at index 1 puts the toggle directly under the page heading, above the spacer
        // and diagnostics button, while the advanced card it controls stays further down.
        root.addView(toggle, 1);
        space(advanced, 8);
        command = new EditText(this);
        command.setSingleLine(true);
        command.setTextSize(15);
        command.setHint("Np. nagraj przez 3 minuty");
        command.setTextColor(INK);
        command.setHintTextColor(MUTED);
        command.setBackground(background(CREAM, 12));
        command.setPadding(dp(12), dp(10), dp(10), dp(10));
        command.setImeOptions(EditorInfo.IME_ACTION_SEND);
        advanced.addView(command, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        space(advanced, 8);
        advanced.addView(button("Wykonaj komendę", RED, this::executeText));
        // The keyboard's send action runs the same executeText path as the button; other actions
        // are left to default handling.
        command.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                executeText();
                return true;
            }
            return false;
        });
        space(advanced, 10);
        advanced.addView(text("„nagraj” • „stop” • „włącz radio”\n"
            + "„nagraj za 2 minuty przez 5 minut”\n"
            + "„nagraj jutro od 14:00 do 14:03”", 13, MUTED, false));
        root.addView(button("+ Dodaj własną stację", CREAM,
            () -> StationDialogs.manual(this)));
        space(root, 8);
        root.addView(button("Pomoc i ustawienia telefonu", CREAM, this::help));
        space(root, 8);
        root.addView(button("O aplikacji • prawa • prywatność",
            CREAM, () -> LegalInfo.show(this)));
        space(root, 8);
        root.addView(button("Kontakt z NovaWave", CREAM, () -> {
            // If no app can handle the mailto intent, the address is shown through feedback
            // instead.
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:kontakt@novawave.example"))
                    .putExtra(Intent.EXTRA_SUBJECT, "Radio Recorder 1.0 — kontakt"));
            } catch (Exception e) {
                feedback("Napisz na kontakt@novawave.example");
            }
        }));
        space(root, 16);
        root.addView(text("Radio Recorder • wersja testowa 1.0 DEMO\n"
            + "Twórca: NovaWave • 09.11.2026\n"
            + "kontakt@novawave.example\n© 2026 NovaWave",
            13, MUTED, false));

        // Added to the container after the scroll view, so the tab bar stays fixed below the
        // scrolling pages.
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setPadding(dp(8), dp(8), dp(8), dp(8));
        tabBar.setBackgroundColor(0xffffffff);
        String[] labels = {"Radio", "Nagrania", "Więcej"};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            tabs[i] = button(labels[i], CREAM, () -> showTab(index));
            tabs[i].setTextSize(13);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            tabBar.addView(tabs[i], params);
        }
        container.addView(tabBar);
        // Restores the selected tab and unsent command text saved by onSaveInstanceState, or
        // starts on the radio tab.
        showTab(saved == null ? 0 : saved.getInt("tab", 0));
        if (saved != null) command.setText(saved.getString("command", ""));
        // Asks at most once, on API 33 and above, when notifications are not granted. The asked
        // flag is saved before the dialog shows, so choosing later or dismissing it still prevents
        // another prompt on later launches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                && !Store.prefs(this).getBoolean("notificationsAsked", false)) {
            Store.prefs(this).edit().putBoolean("notificationsAsked", true).apply();
            new AlertDialog.Builder(this)
                .setTitle("Sterowanie z powiadomienia")
                .setMessage("Zezwól na powiadomienia, aby widzieć stan nagrania i "
                    + "zatrzymywać je po zablokowaniu ekranu.")
                .setPositiveButton("Dalej", (dialog, which) -> requestPermissions(
                    new String[] { Manifest.permission.POST_NOTIFICATIONS }, 90))
                .setNegativeButton("Później", null)
                .show();
        }
    }

    private void showTab(int index) {
        // Clamps out-of-range indexes, so 5 becomes 2 and -1 becomes 0.
        selectedTab = Math.max(0, Math.min(2, index));
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == selectedTab ? View.VISIBLE : View.GONE);
            tabs[i].setBackground(background(i == selectedTab
                ? YELLOW : 0xffffffff, 16));
            tabs[i].setSelected(i == selectedTab);
        }
        // Each tab switch starts the shared scroll view at the top.
        scroll.scrollTo(0, 0);
        if (liveInfo != null) {
            Station station = StationStore.selected(this);
            // Live programme info is active only on the radio tab while playback is on.
            liveInfo.update(station, selectedTab == 0
                && Store.prefs(this).getBoolean("playing", false));
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Paired with the restore at the end of onCreate.
        state.putInt("tab", selectedTab);
        state.putString("command", command.getText().toString());
        super.onSaveInstanceState(state);
    }

    @Override protected void onStart() {
        super.onStart();
        // From API 33 a receiver must declare whether it is exported; NOT_EXPORTED keeps it to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(changes, new IntentFilter(Store.UPDATE),
                Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(changes, new IntentFilter(Store.UPDATE));
        }
        // Broadcasts sent while stopped were missed, so state is rendered once right away before
        // the ticker takes over.
        render();
        handler.post(ticker);
    }

    @Override protected void onStop() {
        // Undoes everything onStart set up; the receiver must be unregistered here because it was
        // registered in onStart.
        liveInfo.stop();
        handler.removeCallbacks(ticker);
        unregisterReceiver(changes);
        super.onStop();
    }

    private void renderStatus() {
        // Guards a call before onCreate has built the views.
        if (status == null) return;
        SharedPreferences state = Store.prefs(this);
        boolean recording = state.getBoolean("recording", false);
        boolean playing = state.getBoolean("playing", false);
        Station station = StationStore.selected(this);
        stationName.setText(station.name);
        liveInfo.update(station, playing && selectedTab == 0);
        // Including the playing flag means the logo is reloaded when playback starts or stops, not
        // only when the station changes.
        String artwork = station.id + "|" + station.logo + "|"
            + playing;
        if (!artwork.equals(artworkKey)) {
            artworkKey = artwork;
            StationArtwork.load(stationLogo, station);
        }
        boolean connecting = state.getBoolean("connectingPlay", false);
        // Three states for the live line: playing, connecting, or idle; the codec is shown when
        // playing or idle.
        liveStatus.setText(playing ? "● Na żywo • " + station.codec
            : connecting ? "Łączenie ze stacją…"
                : "Gotowe do słuchania • " + station.codec);
        listen.setText(playing ? "■  Zatrzymaj odsłuch"
            : connecting ? "Anuluj łączenie" : "▶  Słuchaj");
        record.setText(recording ? "■  Zakończ nagranie" : "●  Nagrywaj");
        long start = state.getLong("recordStart", 0);
        String recordingStation = "";
        try {
            // The recording station is stored as JSON; if it is missing or unparseable the name
            // stays empty and the status line still renders.
            recordingStation = new JSONObject(state.getString("recordStation", "{}"))
                .optString("name");
        } catch (Exception ignored) { }
        if (recording) {
            // Elapsed seconds are clamped at 0 for a start still in the future, which is shown as
            // waiting instead. A start 125 s ago shows "02:05"; Locale.ROOT keeps the digits
            // ASCII.
            long seconds = Math.max(0, (System.currentTimeMillis() - start) / 1000);
            recordStatus.setText(System.currentTimeMillis() < start
                ? "◷ Oczekiwanie • " + recordingStation
                : "● Nagrywanie • " + recordingStation + "  "
                + String.format(java.util.Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
            recordStatus.setTextColor(RED);
        } else {
            recordStatus.setText("Nagrywanie wyłączone");
            recordStatus.setTextColor(INK);
        }
        recordingDetail.setText(recordStatus.getText());
        stopRecording.setVisibility(recording ? View.VISIBLE : View.GONE);
        status.setText(state.getString("message", "Gotowe. Nagrywanie nie wymaga odsłuchu."));
        long planStart = state.getLong("planStart", 0);
        String planned = "";
        try {
            planned = new JSONObject(state.getString("planStation", "{}")).optString("name");
        } catch (Exception ignored) { }
        // A plan is shown only when planStart is above 0, as the station name over the range
        // Plans.range formats from start and end.
        planStatus.setText(planStart > 0
            ? planned + "\n" + Plans.range(planStart, state.getLong("planEnd", 0)) : "Brak zaplanowanego nagrania");
    }

    private void render() {
        renderStatus();
        // Guards a call before onCreate has built the list container.
        if (filesBox == null) return;
        // The list is rebuilt from scratch on each render.
        filesBox.removeAllViews();
        JSONArray files = Store.files(this);
        if (files.length() == 0) {
            filesBox.addView(text("Tutaj pojawi się Twoje pierwsze nagranie.",
                14, MUTED, false));
            return;
        }
        // Walks the stored array from the end, so the last stored entry is listed first; entries
        // that are not JSON objects are skipped.
        for (int i = files.length() - 1; i >= 0; i--) {
            JSONObject item = files.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name");
            // name and uri are captured per iteration, so each row's buttons act on their own
            // file.
            String uri = item.optString("uri");
            filesBox.addView(text(name + (item.optBoolean("interrupted")
                ? "\nPrzerwany zapis — dostępny fragment" : ""),
                14, INK, true));
            space(filesBox, 8);
            pair(filesBox, button("▶  Otwórz", CREAM, () -> openFile(uri)),
                button("Opcje", CREAM, () -> new AlertDialog.Builder(this)
                    .setTitle(name)
                    .setItems(new String[] { "Udostępnij nagranie", "Usuń nagranie" },
                        (dialog, which) -> {
                            if (which == 0) shareFile(uri);
                            else deleteFile(uri, name);
                        })
                    .setNegativeButton("Zamknij", null)
                    .show()));
            space(filesBox, 16);
        }
    }

    private void executeText() {
        // Hides the keyboard before running the command, then switches to the radio tab where the
        // resulting status is visible.
        String value = command.getText().toString();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(command.getWindowToken(), 0);
        execute(value);
        showTab(0);
    }

    private void execute(String raw) {
        try {
            // A station named in the text is resolved first. If the text only selects a station,
            // it is tuned and nothing else runs; otherwise the remaining command text is parsed.
            // With no station named, the currently selected one is used.
            StationCommands.Result stationCommand =
                StationCommands.resolve(raw, StationStore.list(this));
            Station selectedStation = stationCommand.station == null
                ? StationStore.selected(this) : stationCommand.station;
            if (stationCommand.selectOnly) {
                StationDialogs.tune(this, selectedStation);
                return;
            }
            CommandParser.Command command =
                CommandParser.parse(stationCommand.command, ZonedDateTime.now(ZONE));
            if ("CANCEL_PLAN".equals(command.action)) {
                Plans.cancel(this);
                return;
            }
            if ("RECORD".equals(command.action)) {
                // A start more than half a second ahead becomes a plan. A start at about parse
                // time, as for an immediate command, records right away.
                if (command.start > System.currentTimeMillis() + 500) {
                    schedule(command.start, command.end, selectedStation);
                } else {
                    sendRecord(selectedStation, command.start, command.end);
                }
                return;
            }
            // PLAY with a named station tunes to it instead of sending a bare PLAY to the service.
            if ("PLAY".equals(command.action) && stationCommand.station != null) {
                StationDialogs.tune(this, selectedStation);
                return;
            }
            send(command.action, command.start, command.end);
        } catch (Exception e) {
            feedback(e.getMessage());
        }
    }

    /**
     * The station travels as a JSON string extra alongside start and end, so the service records
     * the chosen station independently of what is playing.
     */
    private void sendRecord(Station station, long start, long end) {
        try {
            startForegroundService(RadioService.command(this, "RECORD")
                .putExtra("start", start)
                .putExtra("end", end)
                .putExtra("station", StationStore.json(station).toString()));
        } catch (Exception e) { feedback(e.getMessage()); }
    }

    private Spinner stationPicker(LinearLayout parent, List<Station> stations) {
        parent.addView(text("Stacja do nagrania", 14, INK, true));
        Spinner picker = new Spinner(this);
        List<String> names = new ArrayList<>();
        int selected = 0;
        // Preselects the station whose id matches the currently selected one; with no match the
        // first entry stays selected.
        for (int i = 0; i < stations.size(); i++) {
            names.add(stations.get(i).name);
            if (stations.get(i).id.equals(StationStore.selected(this).id)) selected = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        picker.setAdapter(adapter);
        picker.setSelection(selected);
        parent.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        return picker;
    }

    private void recordingDialog() {
        List<Station> stations = StationStore.list(this);
        LinearLayout layout = vertical();
        layout.setPadding(dp(20), dp(12), dp(20), dp(12));
        Spinner picker = stationPicker(layout, stations);
        layout.addView(text("Czas nagrania w minutach (1–3)", 14, INK, true));
        EditText minutes = new EditText(this);
        minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
        minutes.setSingleLine(true);
        minutes.setText("3");
        layout.addView(minutes);
        space(layout, 8);
        layout.addView(text("W czasie zapisu możesz słuchać innej stacji. Nagrywanie zakończy się automatycznie.", 14, MUTED, false));
        // The positive button gets no listener here; the real one is attached in onShow so invalid
        // input can keep the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Nagraj teraz").setView(layout)
            .setPositiveButton("Nagrywaj", null)
            .setNegativeButton("Anuluj", null)
            .setNeutralButton("Ustaw datę i godziny",
                (d, which) -> scheduleDialog(stations.get(picker.getSelectedItemPosition())))
            .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                try {
                    // Non-numeric text throws NumberFormatException, and values outside 1 to 3
                    // throw too. Both land in the catch and show the field error without
                    // dismissing. Entering 2 gives end = start + 120000 ms.
                    int count = Integer.parseInt(minutes.getText().toString().trim());
                    if (count < 1 || count > 3) throw new IllegalArgumentException();
                    long start = System.currentTimeMillis();
                    sendRecord(stations.get(picker.getSelectedItemPosition()),
                        start, start + count * 60_000L);
                    dialog.dismiss();
                } catch (Exception e) { minutes.setError("Wpisz od 1 do 3 minut"); }
            }));
        dialog.show();
    }

    private void send(String action, long start, long end) {
        Intent intent = RadioService.command(this, action)
            .putExtra("start", start).putExtra("end", end);
        try {
            // Only PLAY and RECORD go through startForegroundService; other actions use a plain
            // startService. A failed start is reported instead of crashing.
            if (action.equals("PLAY") || action.equals("RECORD")) startForegroundService(intent);
            else startService(intent);
        } catch (Exception e) {
            feedback("Nie można uruchomić działania: " + e.getMessage());
        }
    }

    /**
     * Records the message through Store.message and also shows it as a long toast.
     */
    private void feedback(String message) {
        Store.message(this, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void voice() {
        // Free-form recognition in Polish; request code 40 is how onActivityResult recognizes the
        // reply.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pl-PL")
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Powiedz: nagraj, stop albo nagraj od 14:00 do 14:03");
        try { startActivityForResult(intent, 40); }
        catch (ActivityNotFoundException e) {
            feedback("Brak usługi rozpoznawania mowy. Włącz ją w ustawieniach telefonu lub wpisz komendę poniżej.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful reply to request 40 with data is handled. The first, top-ranked result
        // is put in the text field, executed, and the radio tab is shown.
        if (request == 40 && result == RESULT_OK && data != null) {
            ArrayList<String> spoken = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (spoken != null && !spoken.isEmpty()) {
                command.setText(spoken.get(0));
                execute(spoken.get(0)); showTab(0);
            }
        }
    }

    private void schedule(long start, long end, Station station) {
        // Without permission nothing is saved; the dialog only offers the exact-alarm settings,
        // and the user must retry afterwards.
        if (!Plans.allowed(this)) {
            new AlertDialog.Builder(this).setTitle("Dokładny czas nagrania")
                .setMessage("Aby uruchomić zapis o wybranej godzinie, włącz dla tej aplikacji „Alarmy i przypomnienia”. Po powrocie ponów komendę lub zapisz plan ponownie.")
                .setPositiveButton("Otwórz ustawienia", (d, w) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        feedback("Otwórz uprawnienie Alarmy i przypomnienia w ustawieniach aplikacji.");
                    }
                })
                .setNegativeButton("Wróć", null).show();
            return;
        }
        try { Plans.schedule(this, start, end, station); } catch (Exception e) { feedback(e.getMessage()); }
    }

    private void scheduleDialog() { scheduleDialog(null); }

    private void scheduleDialog(Station preferredStation) {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        // One-element arrays let the picker lambdas replace the chosen date and times. Defaults
        // start two minutes from now and end five minutes from now with seconds dropped: at 23:56
        // the date is today, from 23:58 and to 00:01, which the save step rolls into the next day.
        LocalDate[] date = { now.plusMinutes(2).toLocalDate() };
        LocalTime[] from = { now.plusMinutes(2).toLocalTime().withSecond(0).withNano(0) };
        LocalTime[] to = { now.plusMinutes(5).toLocalTime().withSecond(0).withNano(0) };
        LinearLayout layout = vertical();
        layout.setPadding(dp(20), dp(8), dp(20), dp(4));
        layout.addView(text("Godziny według czasu Polski. Koniec wcześniejszy niż początek oznacza następny dzień.", 14, MUTED, false));
        space(layout, 12);
        List<Station> stations = StationStore.list(this);
        Spinner picker = stationPicker(layout, stations);
        if (preferredStation != null) {
            // The preferred station overrides the default preselection when its id is in the list.
            for (int i = 0; i < stations.size(); i++) {
                if (stations.get(i).id.equals(preferredStation.id)) picker.setSelection(i);
            }
        }
        // Created with an empty action because the listener must refer to the button itself to
        // update its label; the real listener is set next.
        Button dateButton = button("Data: " + date[0], 0xFFECEFF1, () -> {});
        dateButton.setOnClickListener(view -> new DatePickerDialog(this,
            (datePicker, year, month, day) -> {
                // The picker's months are zero-based, so 1 is added here and subtracted when
                // opening the picker.
                date[0] = LocalDate.of(year, month + 1, day);
                dateButton.setText("Data: " + date[0]);
            }, date[0].getYear(), date[0].getMonthValue() - 1, date[0].getDayOfMonth()).show());
        layout.addView(dateButton);
        space(layout, 8);
        Button startButton = button("Od: " + from[0], 0xFFECEFF1, () -> {});
        startButton.setOnClickListener(view -> new TimePickerDialog(this,
            (timePicker, hour, minute) -> {
                from[0] = LocalTime.of(hour, minute);
                startButton.setText("Od: " + from[0]);
            }, from[0].getHour(), from[0].getMinute(), true).show());
        layout.addView(startButton);
        space(layout, 8);
        Button endButton = button("Do: " + to[0], 0xFFECEFF1, () -> {});
        endButton.setOnClickListener(view -> new TimePickerDialog(this,
            (timePicker, hour, minute) -> {
                to[0] = LocalTime.of(hour, minute);
                endButton.setText("Do: " + to[0]);
            }, to[0].getHour(), to[0].getMinute(), true).show());
        layout.addView(endButton);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Zaplanuj nagranie")
            .setView(layout)
            .setPositiveButton("Zapisz plan", null)
            .setNegativeButton("Wróć", null)
            .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(button -> {
                try {
                    // Equal times are rejected. An end earlier than the start is placed on the
                    // next day, so 23:59 to 00:02 spans 3 minutes across midnight.
                    if (from[0].equals(to[0])) {
                        throw new IllegalArgumentException("Początek i koniec muszą być różne.");
                    }
                    java.time.LocalDateTime start = date[0].atTime(from[0]);
                    java.time.LocalDateTime end = date[0].plusDays(
                        to[0].isBefore(from[0]) ? 1 : 0).atTime(to[0]);
                    // A local time with zero valid offsets falls in a daylight-saving gap, and one
                    // with two falls in an overlap. Either would make the epoch time ambiguous, so
                    // both are rejected.
                    if (ZONE.getRules().getValidOffsets(start).size() != 1
                            || ZONE.getRules().getValidOffsets(end).size() != 1) {
                        throw new IllegalArgumentException(
                            "Godzina wypada przy zmianie czasu. Wybierz inny przedział.");
                    }
                    long startMillis = start.atZone(ZONE).toInstant().toEpochMilli();
                    long endMillis = end.atZone(ZONE).toInstant().toEpochMilli();
                    // The start must lie in the future and the span may be at most 180000 ms;
                    // 14:00 to 14:04 is 240000 ms and is rejected.
                    if (startMillis <= System.currentTimeMillis()
                            || endMillis - startMillis > 180_000) {
                        throw new IllegalArgumentException(
                            "Wybierz przyszły początek i długość do 3 minut.");
                    }
                    // With permission the plan is saved and the dialog closes. Without it,
                    // schedule shows the permission prompt and this dialog stays open so the user
                    // can save again. Any thrown error also leaves it open.
                    if (Plans.allowed(this)) {
                        Plans.schedule(this, startMillis, endMillis,
                            stations.get(picker.getSelectedItemPosition()));
                        dialog.dismiss();
                    } else schedule(startMillis, endMillis,
                        stations.get(picker.getSelectedItemPosition()));
                } catch (Exception e) { feedback(e.getMessage()); }
            }));
        dialog.show();
    }

    private void openFile(String uri) {
        try {
            // The MIME type comes from the content resolver, and read permission on the URI is
            // granted to the receiving player.
            startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(uri), getContentResolver().getType(Uri.parse(uri)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            feedback("Nie można otworzyć pliku. Sprawdź, czy jest nadal w pamięci i czy masz odtwarzacz audio.");
        }
    }

    private void shareFile(String uri) {
        // Shares the recording's URI as a stream with a read grant, through a system chooser.
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType(getContentResolver().getType(Uri.parse(uri)))
            .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(Intent.createChooser(send, "Udostępnij nagranie")); }
        catch (Exception e) { feedback("Nie można udostępnić pliku."); }
    }

    /**
     * Asks for confirmation first. The list entry is removed and the screen re-rendered only after
     * the content resolver delete returns. If that call throws, the entry stays and an error
     * message is shown.
     */
    private void deleteFile(String uri, String name) {
        new AlertDialog.Builder(this).setTitle("Usunąć nagranie?").setMessage(name)
            .setPositiveButton("Usuń", (dialog, which) -> {
                try {
                    getContentResolver().delete(Uri.parse(uri), null, null);
                    Store.removeFile(this, uri);
                    render();
                } catch (Exception e) { feedback("Nie udało się usunąć nagrania."); }
            }).setNegativeButton("Zostaw", null).show();
    }

    private void help() {
        // Static help text; the neutral button opens this app's system details page, where battery
        // and alarm settings live.
        new AlertDialog.Builder(this).setTitle("Radio Recorder • pomoc")
            .setMessage("• NAGRAJ / STOP sterują zapisem.\n"
            + "• WŁĄCZ RADIO / WYŁĄCZ RADIO sterują odsłuchem.\n"
            + "• „Nagraj za 5 minut przez 3 minuty” ustawia opóźnienie.\n"
            + "• „Nagraj jutro od 14:00 do 14:03” ustawia plan.\n"
            + "• „Anuluj plan” usuwa oczekujące nagranie.\n\n"
            + "Nagrania znajdziesz w folderze Muzyka wskazanym na ekranie głównym. "
            + "Telefon musi mieć internet i wolną pamięć. Maksymalnie 3 minuty na nagranie; "
            + "Android może ograniczać łączny czas zapisu w tle.\n\n"
            + "Dla planowania włącz Alarmy i przypomnienia. Na telefonach ograniczających pracę "
            + "w tle ustaw baterię aplikacji na „Bez ograniczeń” i zezwól na automatyczne "
            + "uruchamianie, jeśli jest dostępne. Wymuszone zatrzymanie aplikacji blokuje "
            + "alarmy do jej ponownego otwarcia.\n\n"
            + "Przerwa w internecie kończy zapis i zachowuje dostępny fragment. "
            + "Stream może być opóźniony względem emisji radiowej.\n\n"
            + "Głos rozpoznaje system telefonu; może korzystać z internetu. "
            + "Aplikacja nie nasłuchuje stale. "
            + "Aplikacja NovaWave jest niezależna od nadawców. Obsługuje bezpośrednie MP3 i AAC; nie obsługuje HLS ani playlist.")
            .setPositiveButton("Rozumiem", null)
            .setNeutralButton("Ustawienia aplikacji", (d, w) -> startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))))
            .show();
    }
}
