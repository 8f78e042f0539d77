/*
 * Builds the station dialogs in code: a bottom-sheet picker that starts playback on tap, a
 * favourites manager with play and delete buttons on each row, and a form that adds a custom
 * stream. Each dialog reads the station list from StationStore once, when it opens, so it shows
 * the stored state at that moment. Playback is never started here directly. tune sends
 * RadioService a SWITCH_PLAY command that carries the station as JSON. Any exception from store or
 * service calls inside a click handler is caught and shown as a long Toast, and the dialog stays
 * as it was.
 */
package pl.gallavex.radiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public final class StationDialogs {
    /**
     * Multiplies by the display density and truncates toward zero, so 20dp at density 2.75 gives
     * 55 px, and 3dp at density 1.5 gives 4 px.
     */
    private static int dp(Activity activity, int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Shared container for quick and manual: vertical, with 20dp side padding and 12dp top and
     * bottom padding.
     */
    private static LinearLayout box(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 12));
        return layout;
    }

    /**
     * Gives every label the same 15sp size and 8dp vertical padding. Callers such as the row
     * builders replace the padding afterwards when they need different spacing.
     */
    private static TextView text(Activity activity, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(15);
        view.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        view.setTextColor(0xFF253543);
        return view;
    }

    /**
     * Turns off all-caps so labels appear as written. The Runnable runs on each click, with no
     * guard against repeated taps.
     */
    private static Button button(Activity activity, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * All dialog actions send their caught exceptions here, so a failing store or service call
     * shows a message instead of escaping the click listener.
     */
    private static void error(Activity activity, Exception exception) {
        Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * The station goes along as a JSON string extra in the shape StationSnapshot.from reads back.
     * The service therefore gets the full record, which may not be the stored selected station.
     */
    public static void tune(Activity activity, Station station) {
        activity.startForegroundService(RadioService.command(activity, "SWITCH_PLAY")
                .putExtra("station", StationStore.json(station).toString()));
    }

    /**
     * Sets up the frame and background, then hands the view to StationArtwork.load to fill.
     * Callers decide its size through layout params.
     */
    private static ImageView logo(Activity activity, Station station) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setPadding(dp(activity, 3), dp(activity, 3), dp(activity, 3), dp(activity, 3));
        view.setBackgroundColor(0xFFF7F4EB);
        StationArtwork.load(view, station);
        return view;
    }

    /** Odtwarza stację dopiero po kliknięciu na liście. */
    public static void quick(Activity activity) {
        // The dialog is created before the list so the item click handler and the Close button can
        // both dismiss it.
        Dialog dialog = new Dialog(activity);
        LinearLayout layout = box(activity);
        layout.setBackgroundColor(0xFFF7F4EB);
        layout.addView(text(activity, "WYBIERZ STACJĘ • ULUBIONE"));
        // Read once; the adapter and the click handler both index this same snapshot, so positions
        // stay consistent even if the store changes while the sheet is open.
        List<Station> stations = StationStore.list(activity);
        ListView list = new ListView(activity);
        list.setAdapter(new android.widget.BaseAdapter() {
            @Override public int getCount() {
                return stations.size();
            }

            @Override public Object getItem(int position) {
                return stations.get(position);
            }

            @Override public long getItemId(int position) {
                return position;
            }

            // A new row is built on every call and convertView is ignored. StationStore caps the
            // list at 200 entries.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                Station station = stations.get(position);
                LinearLayout row = new LinearLayout(activity);
                row.setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(logo(activity, station), new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
                // The dot marks the selected station. StationStore.selected rereads the whole list
                // from preferences for each row drawn.
                TextView label = text(activity,
                        (station.id.equals(StationStore.selected(activity).id) ? "●  " : "") + station.name);
                label.setPadding(dp(activity, 12), 0, 0, 0);
                row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                return row;
            }
        });
        // tune runs before dismiss. If tune throws, the sheet stays open and a toast shows the
        // error.
        list.setOnItemClickListener((parent, view, position, id) -> {
            try {
                tune(activity, stations.get(position));
                dialog.dismiss();
            } catch (Exception exception) {
                error(activity, exception);
            }
        });
        // Caps the list at the smaller of 380dp and 55% of screen height. On a 2000 px screen at
        // density 3, that is min(1140, 1100) = 1100 px.
        int maximumPickerHeight = Math.min(dp(activity, 380),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maximumPickerHeight));
        layout.addView(button(activity, "Zamknij", dialog::dismiss));
        dialog.setContentView(layout);
        dialog.show();
        // Window settings are applied after show, and getWindow may return null. A transparent
        // window background lets the layout's own background show. Bottom gravity and full width
        // make the dialog appear as a sheet with the custom animation.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.StationSheetAnimation);
        }
    }

    /**
     * The AlertDialog is created before the adapter is attached so that each row's buttons can
     * capture it and dismiss it.
     */
    public static void open(Activity activity) {
        List<Station> stations = StationStore.list(activity);
        ListView list = new ListView(activity);
        list.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Ulubione stacje")
                .setView(list)
                .setNegativeButton("Zamknij", null)
                .create();
        list.setAdapter(new android.widget.BaseAdapter() {
            @Override public int getCount() {
                return stations.size();
            }

            @Override public Object getItem(int position) {
                return stations.get(position);
            }

            @Override public long getItemId(int position) {
                return position;
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                Station station = stations.get(position);
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(activity, 6), 0, dp(activity, 6));
                row.addView(logo(activity, station),
                        new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)));
                TextView name = text(activity, station.name);
                name.setMaxLines(3);
                name.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 4), dp(activity, 4));
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // Plays the station without calling StationStore.select, so the stored selection
                // stays as it was.
                Button select = button(activity, "Wybierz", () -> {
                    try {
                        tune(activity, station);
                        dialog.dismiss();
                    } catch (Exception exception) {
                        error(activity, exception);
                    }
                });
                // Asks for confirmation first. On success the dialog is dismissed and open is
                // called again, because the adapter holds a snapshot that would otherwise still
                // show the removed row. StationStore.remove throws for the last station or the
                // selected one, which produces a toast and leaves both dialogs as they are.
                Button remove = button(activity, "Usuń", () -> new AlertDialog.Builder(activity)
                        .setTitle("Usunąć z ulubionych?")
                        .setMessage(station.name)
                        .setPositiveButton("Usuń", (confirmation, value) -> {
                            try {
                                StationStore.remove(activity, station);
                                dialog.dismiss();
                                open(activity);
                            } catch (Exception exception) {
                                error(activity, exception);
                            }
                        })
                        .setNegativeButton("Zostaw", null)
                        .show());
                // Both buttons get a fixed 64x52dp size with their minimum widths zeroed, so the
                // weighted name column keeps the rest of the row width.
                for (Button button : new Button[]{select, remove}) {
                    button.setTextSize(12);
                    button.setMinWidth(0);
                    button.setMinimumWidth(0);
                    button.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
                    row.addView(button,
                            new LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 52)));
                }
                return row;
            }
        });
        dialog.show();
    }

    /**
     * Collects a name and a URL. It can probe the URL in the background and save the station to
     * favourites, then it reopens the favourites list.
     */
    public static void manual(Activity activity) {
        LinearLayout layout = box(activity);
        layout.addView(text(activity, "Podaj nazwę do komend oraz bezpośredni link MP3/AAC. Link do strony WWW lub playlisty nie wystarczy."));
        EditText name = new EditText(activity);
        name.setHint("Nazwa / alias, np. Moje Radio");
        name.setSingleLine(true);
        layout.addView(name);
        EditText url = new EditText(activity);
        url.setHint("https://serwer/stacja.mp3");
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setSingleLine(true);
        layout.addView(url);
        TextView status = text(activity, "Link możesz sprawdzić przed zapisaniem.");
        layout.addView(status);
        // validate runs on the UI thread, so a malformed URL gives its toast at once. Only the
        // network probe goes to a thread named Check-stream.
        layout.addView(button(activity, "Sprawdź połączenie", () -> {
            try {
                String streamUrl = StreamRules.validate(url.getText().toString());
                status.setText("Sprawdzam stream…");
                new Thread(() -> {
                    String message;
                    try (StreamSource stream = StreamSource.open(streamUrl)) {
                        byte[] buffer = new byte[1024];
                        // A single read of up to 1024 bytes. A result below 1 means no data, and
                        // it becomes an IOException reported like any other failure.
                        // try-with-resources closes the stream on both paths.
                        if (stream.input.read(buffer) < 1) throw new IOException("Brak dźwięku");
                        message = "Połączenie działa: " + stream.mime +
                                ". Nie jest to gwarancja ciągłości streamu.";
                    } catch (Exception exception) {
                        message = "Nie udało się sprawdzić: " + exception.getMessage();
                    }
                    // Copied into an effectively final variable so the lambda posted to the UI
                    // thread can capture it.
                    String result = message;
                    activity.runOnUiThread(() -> {
                        // The status update runs on the main thread and is skipped once the
                        // activity is finishing.
                        if (!activity.isFinishing()) status.setText(result);
                    });
                }, "Check-stream").start();
            } catch (Exception exception) {
                error(activity, exception);
            }
        }));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Dodaj własną stację")
                .setView(layout)
                .setPositiveButton("Zapisz w ulubionych", null)
                .setNegativeButton("Wróć", null)
                .create();
        // The positive button's listener is replaced in onShow, which overrides AlertDialog's
        // automatic dismiss. A failed save then keeps the dialog open with the entered text. The
        // id is a random UUID. save returns the already stored entry when the URL exists, so saved
        // may have a different id and name.
        dialog.setOnShowListener(listener -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                Station station = new Station(UUID.randomUUID().toString(), name.getText().toString(),
                        url.getText().toString(), "MP3/AAC", "");
                Station saved = StationStore.save(activity, station);
                StationArtwork.prefetch(activity, saved);
                Store.message(activity, "Zapisano w ulubionych: " + saved.name +
                        ". Wybierz ją na liście, aby używać komend.");
                dialog.dismiss();
                // Reopens favourites so the user can select the newly saved station.
                open(activity);
            } catch (Exception exception) {
                error(activity, exception);
            }
        }));
        dialog.show();
    }

    public static void search(Activity activity) {
        CatalogSearchDialog.show(activity);
    }
}
