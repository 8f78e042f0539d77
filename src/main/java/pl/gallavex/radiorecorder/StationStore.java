/*
 * Keeps the favourites as one JSON array string under "stations" in Store's preferences, and the
 * chosen id under "selectedStation". Each operation rereads the full list through list, changes it
 * in memory, and rewrites it with write. The changing methods are synchronized on the class.
 * Because list puts in the default station whenever the result is empty, callers may rely on at
 * least one entry. Each change is followed by Store.changed, which broadcasts an update.
 */
package pl.gallavex.radiorecorder;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Obsługuje ulubione i dodaje domyślną stację Doxa, gdy lista jest pusta. */
public final class StationStore {
    public static Station doxa() {
        // The stream address is a setting, so runs and tests can point the default station at
        // another server.
        return new Station("doxa", "Radio Doxa", System.getProperty("radiorecorder.doxa", "http://81.210.92.213:8000/;"), "MP3", "Polska",
                "https://doxa.fm/wp-content/themes/understrap/img/logo.png");
    }

    public static JSONObject json(Station station) {
        return StationSnapshot.json(station);
    }

    public static Station from(JSONObject object) {
        return StationSnapshot.from(object);
    }

    /**
     * An unreadable entry is skipped. For "[{...},5]", getJSONObject(1) throws and only the first
     * entry is kept. If the whole string is unreadable or yields nothing, the default station is
     * written back, replacing the stored value.
     */
    public static synchronized List<Station> list(Context context) {
        List<Station> stations = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(Store.prefs(context).getString("stations", "[]"));
            for (int i = 0; i < array.length(); i++) {
                try {
                    stations.add(from(array.getJSONObject(i)));
                } catch (Exception ignored) {
                    // Uszkodzony wpis jest pomijany.
                }
            }
        } catch (Exception ignored) {
            // Uszkodzony JSON zostaje zastąpiony domyślnym zestawem.
        }
        if (stations.isEmpty()) {
            stations.add(doxa());
            write(context, stations);
        }
        return stations;
    }

    private static void write(Context context, List<Station> stations) {
        JSONArray array = new JSONArray();
        for (Station station : stations) array.put(json(station));
        // commit writes synchronously, so a later list call in the same operation already sees the
        // new array.
        Store.prefs(context).edit().putString("stations", array.toString()).commit();
    }

    /** Zwraca aktualnie wybraną stację; gdy ID zniknęło, korzysta z pierwszej dostępnej. */
    public static Station selected(Context context) {
        String id = Store.prefs(context).getString("selectedStation", "doxa");
        List<Station> stations = list(context);
        for (Station station : stations) if (station.id.equals(id)) return station;
        // get(0) cannot fail, because list never returns an empty list.
        return stations.get(0);
    }

    /**
     * Deduplicates by exact URL string. An existing entry keeps its id, name and other fields, and
     * only a non-empty, different logo replaces its logo. The 200 limit applies only when a new
     * URL would be added.
     */
    public static synchronized Station save(Context context, Station station) {
        List<Station> stations = list(context);
        for (Station saved : stations) {
            if (saved.url.equals(station.url)) {
                if (!station.logo.isEmpty() && !station.logo.equals(saved.logo)) {
                    Station withLogo = new Station(saved.id, saved.name, saved.url,
                            saved.codec, saved.country, station.logo);
                    stations.set(stations.indexOf(saved), withLogo);
                    write(context, stations);
                    Store.changed(context);
                    return withLogo;
                }
                return saved;
            }
        }
        if (stations.size() >= 200) {
            throw new IllegalArgumentException("Limit: 200 zapisanych stacji.");
        }
        stations.add(station);
        write(context, stations);
        Store.changed(context);
        return station;
    }

    /**
     * Matches by id, and does nothing when no entry has that id. The new logo string is stored as
     * given.
     */
    public static synchronized void updateLogo(Context context, Station requested, String url) {
        List<Station> stations = list(context);
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).id.equals(requested.id)) {
                Station station = stations.get(i);
                stations.set(i, new Station(station.id, station.name, station.url,
                        station.codec, station.country, url));
                write(context, stations);
                Store.changed(context);
                return;
            }
        }
    }

    public static void select(Context context, Station station) {
        // Refuses while the "playing" or "connectingPlay" flag is set. Store.recover clears both
        // flags.
        if (Store.prefs(context).getBoolean("playing", false) ||
                Store.prefs(context).getBoolean("connectingPlay", false)) {
            throw new IllegalStateException("Wyłącz odsłuch przed zmianą stacji.");
        }
        Store.prefs(context).edit().putString("selectedStation", station.id).commit();
        Store.message(context, "Wybrano: " + station.name);
    }

    /** Nie pozwala usunąć ostatniej ani wybranej stacji, aby wybór wskazywał istniejący rekord. */
    public static synchronized void remove(Context context, Station station) {
        List<Station> stations = list(context);
        if (stations.size() == 1) {
            throw new IllegalArgumentException("Zostaw przynajmniej jedną stację.");
        }
        if (selected(context).id.equals(station.id)) {
            throw new IllegalArgumentException("Najpierw wybierz inną stację.");
        }
        // Removes every entry with that id. The guards above ensure the list is not emptied and
        // the selected id still exists.
        stations.removeIf(item -> item.id.equals(station.id));
        write(context, stations);
        Store.changed(context);
    }
}
