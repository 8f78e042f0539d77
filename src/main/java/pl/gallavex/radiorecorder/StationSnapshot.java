/*
 * Converts a Station to and from a JSONObject with six fixed keys. This format is used both for
 * the stored favourites and for passing a station in an Intent extra. from uses optString, so a
 * missing key becomes an empty string instead of an error. A JSONException from put is rethrown
 * unchecked.
 */
package pl.gallavex.radiorecorder;

import org.json.JSONException;
import org.json.JSONObject;

public final class StationSnapshot {
    public static JSONObject json(Station station) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", station.id);
            object.put("name", station.name);
            object.put("url", station.url);
            object.put("codec", station.codec);
            object.put("country", station.country);
            object.put("logo", station.logo);
            return object;
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static Station from(JSONObject object) {
        return new Station(object.optString("id"), object.optString("name"), object.optString("url"),
                object.optString("codec"), object.optString("country"), object.optString("logo"));
    }

    /** Stacja przekazana jako JSON ma pierwszeństwo przed wybraną. */
    public static Station recordingTarget(Station selected, String requestedJson) throws JSONException {
        // A null string falls back to selected. Malformed JSON throws JSONException to the caller.
        return requestedJson != null ? from(new JSONObject(requestedJson)) : selected;
    }
}
