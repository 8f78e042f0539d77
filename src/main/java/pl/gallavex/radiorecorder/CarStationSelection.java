/*
 * Chooses stations for the media session: a spoken search from the car and skipping to the next
 * or previous favourite. Names are compared in XiphCatalog's accent- and case-free form, so
 * "radio lodz" finds "Radio Łódź".
 */
package pl.gallavex.radiorecorder;

import java.util.List;

public final class CarStationSelection {
    /**
     * An exact name wins over a name containing the query, which wins over a query containing the
     * name ("włącz radio doxa" finds "Radio Doxa"); null when nothing matches.
     */
    public static Station search(List<Station> stations, String query) {
        String q = XiphCatalog.normalize(query);
        if (q.isEmpty()) return null;
        for (Station s : stations) if (XiphCatalog.normalize(s.name).equals(q)) return s;
        for (Station s : stations) if (XiphCatalog.normalize(s.name).contains(q)) return s;
        for (Station s : stations) if (q.contains(XiphCatalog.normalize(s.name))) return s;
        return null;
    }

    /**
     * Wraps around both ends; an unknown selected id counts as the first station, so skipping
     * still moves through the list.
     */
    public static Station adjacent(List<Station> stations, String selectedId, int direction) {
        int index = 0;
        for (int i = 0; i < stations.size(); i++) if (stations.get(i).id.equals(selectedId)) index = i;
        return stations.get(Math.floorMod(index + direction, stations.size()));
    }
}
