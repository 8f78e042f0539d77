/*
 * Searches the Radio Browser directory through its JSON API by station name and optional country
 * code. Entries that Station refuses (no name, no usable stream address) are skipped, like in
 * XiphCatalog. The server is a setting, the system property radiorecorder.catalog, so a run can
 * point the search at another Radio Browser server.
 */
package pl.gallavex.radiorecorder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogClient {
    public static final class Result {
        public final List<Station> stations;
        Result(List<Station> stations) { this.stations = Collections.unmodifiableList(stations); }
    }

    static String server() { return System.getProperty("radiorecorder.catalog", "https://all.api.radio-browser.info"); }

    public static Result search(String query, String countryCode) throws Exception {
        String address = server() + "/json/stations/search?hidebroken=true&order=clickcount&reverse=true&limit=100&name="
                + URLEncoder.encode(query.trim(), "UTF-8")
                + (countryCode.isEmpty() ? "" : "&countrycode=" + URLEncoder.encode(countryCode, "UTF-8"));
        JSONArray array = new JSONArray(RadioHttp.get(address, 4_194_304, 20_000));
        List<Station> stations = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String url = item.optString("url_resolved");
            if (url.isEmpty()) url = item.optString("url");
            try {
                stations.add(new Station("rb-" + item.optString("stationuuid"), item.optString("name"), url,
                        item.optString("codec"), item.optString("country"), item.optString("favicon")));
            } catch (Exception ignored) { }
        }
        return new Result(stations);
    }
}
