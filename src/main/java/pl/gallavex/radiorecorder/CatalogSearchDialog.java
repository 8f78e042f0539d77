/*
 * Shows a dialog that searches station catalogs on a background thread. It then probes the results
 * in slices of 20 on a four-thread pool and lists each station whose probe returns an entry. The
 * generation counter ties all background work to one search: cancel bumps it and stops the current
 * threads, and post drops any UI update from an older generation or after dismissal. start resets
 * state and fetches, its callback calls batch for the first slice, and the extra button calls
 * batch for each later slice.
 */
package pl.gallavex.radiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class CatalogSearchDialog {
    private final Activity activity; private final AlertDialog dialog; private final EditText name, country;
    private final LinearLayout results; private final TextView state; private final Button search, more;
    /**
     * Holds the station URLs already listed in this search, so a duplicate across catalogs or
     * batches appears once; start clears it.
     */
    private final Set<String> shown = new HashSet<>();
    /**
     * offset is the index of the first unprobed entry. The counters and catalog change only on the
     * UI thread, while generation is volatile because worker threads read it.
     */
    private MultiCatalog.Results catalog; private int offset, good, checked; private volatile int generation;
    private Thread worker; private ExecutorService probes;
    private CatalogSearchDialog(Activity a) {
        activity = a;
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18), dp(10), dp(18), dp(10));
        root.addView(text("Radio Browser + Icecast. Pokażemy streamy, z których udało się teraz odczytać audio MP3/AAC. Sprawdzanie zużywa transfer."));
        name = new EditText(a); name.setSingleLine(true); name.setHint("Nazwa stacji"); root.addView(name);
        country = new EditText(a); country.setSingleLine(true); country.setHint("Kraj opcjonalnie: PL, DE (Radio Browser)"); root.addView(country);
        search = new Button(a); search.setText("Szukaj / rozpocznij ponownie"); root.addView(search);
        state = text("Logo i program zależą od danych nadawcy. Brak tych danych nie wyklucza działającego radia."); root.addView(state);
        results = new LinearLayout(a); results.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a); sv.addView(results); root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240)));
        more = new Button(a); more.setText("Sprawdź kolejne stacje"); more.setVisibility(View.GONE); root.addView(more);
        dialog = new AlertDialog.Builder(a).setTitle("Wyszukaj działające radio").setView(root).setNegativeButton("Zamknij", null).create();
        // Any dismissal, including the close button, cancels running work so later posts are
        // dropped.
        dialog.setOnDismissListener(d -> cancel());
        search.setOnClickListener(v -> start());
        more.setOnClickListener(v -> batch(generation));
        dialog.show();
    }
    private int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density); }
    private TextView text(String t) { TextView x = new TextView(activity); x.setText(t); x.setPadding(0, dp(7), 0, dp(7)); return x; }
    public static void show(Activity a) { new CatalogSearchDialog(a); }
    private void cancel() {
        // Bumping generation invalidates pending posts even if a thread ignores the interrupt;
        // shutdownNow interrupts running probes.
        generation++; if (worker != null) worker.interrupt(); if (probes != null) probes.shutdownNow();
    }
    private void post(int g, Runnable r) { activity.runOnUiThread(() -> { if (g == generation && !activity.isFinishing() && dialog.isShowing()) r.run(); }); }
    private void start() {
        // cancel runs first so old threads cannot write into the reset state, and g is read after
        // its increment.
        cancel(); int g = generation; catalog = null; offset = checked = good = 0; shown.clear(); results.removeAllViews();
        more.setVisibility(View.GONE); state.setText("Pobieram wyniki z dwóch katalogów…");
        String n = name.getText().toString(), c = country.getText().toString();
        worker = new Thread(() -> {
            // catalog is assigned inside post so only the UI thread touches it, and only if this
            // search is still current.
            try { MultiCatalog.Results r = MultiCatalog.search(n, c); post(g, () -> {
                catalog = r;
                if (r.entries.isEmpty()) state.setText(r.message + "Brak wyników. Zmień nazwę lub usuń filtr kraju.");
                else batch(g); }); }
            catch (Exception e) { post(g, () -> state.setText("Nie udało się wyszukać: " + e.getMessage())); }
        }, "Radio-catalogs"); worker.start();
    }
    private void batch(int g) {
        if (catalog == null || offset >= catalog.entries.size()) return;
        // The button stays hidden while a slice runs. With 45 entries, offset goes 0, 20, 40, 45,
        // and the last slice holds 5.
        more.setVisibility(View.GONE); int end = Math.min(offset + 20, catalog.entries.size());
        final List<MultiCatalog.Entry> pending = new ArrayList<>(catalog.entries.subList(offset, end));
        offset = end; String base = catalog.message; state.setText(base + "Sprawdzam audio kolejnych " + pending.size() + " stacji…");
        // A fresh pool per slice is kept in probes so cancel can reach it, while the thread uses
        // the local copy.
        ExecutorService pool = probes = Executors.newFixedThreadPool(4);
        worker = new Thread(() -> {
            // Results come back in completion order, so fast stations are listed first.
            CompletionService<MultiCatalog.Entry> ready = new ExecutorCompletionService<>(pool);
            try { for (MultiCatalog.Entry e : pending)
                ready.submit(() -> AudioCompatibility.check(MultiCatalog.verify(e)));
                // take blocks until the next probe finishes; the loop quits early once generation
                // changes.
                for (int i = 0; i < pending.size() && g == generation; i++) {
                    // A probe that throws counts as checked but is not listed, like one returning
                    // null.
                    MultiCatalog.Entry ok; try { ok = ready.take().get(); } catch (ExecutionException x) { ok = null; }
                    final MultiCatalog.Entry entry = ok;
                    post(g, () -> { checked++; if (entry != null && shown.add(entry.station.url)) { good++; add(entry); }
                        state.setText(base + "Działające teraz: " + good + " • sprawdzono: " + checked + ". Dotknij stacji, aby zapisać. Dostępność może się zmienić."); });
                }
                // good spans the whole search, so the no-result text shows only while no slice so
                // far has confirmed a station.
                post(g, () -> {
                    more.setVisibility(offset < catalog.entries.size() ? View.VISIBLE : View.GONE);
                    if (good == 0) state.setText(base + "W tej partii nie potwierdzono działających streamów. Spróbuj kolejnych wyników lub innej nazwy.");
                }); }
            catch (InterruptedException x) { Thread.currentThread().interrupt(); }
            catch (RejectedExecutionException ignored) {}
            finally { pool.shutdownNow(); }
        }, "Radio-stream-check"); worker.start();
    }
    private void add(MultiCatalog.Entry e) {
        Station s = e.station;
        Button b = new Button(activity); b.setAllCaps(false);
        b.setText(s.name + "\n✓ Audio i format sprawdzone na telefonie • " + s.codec + " • " + e.source + "\n" + s.country);
        // A failed save shows its message in a toast and leaves the dialog open; on success,
        // dismissing also cancels remaining probes.
        b.setOnClickListener(v -> { try { Station saved = StationStore.save(activity, s); StationArtwork.prefetch(activity, saved);
            Store.message(activity, "Dodano do ulubionych: " + saved.name); dialog.dismiss();
            StationDialogs.open(activity); } catch (Exception x) { Toast.makeText(activity, x.getMessage(), Toast.LENGTH_LONG).show(); } });
        results.addView(b);
    }
}
