/*
 * Asks an Icecast server for the title now on air when the stream itself carries none. Icecast
 * lists every mount in /status-json.xsl, as one "source" object or an array of them; the entry
 * whose listenurl has the stream's path is the station's. Only the path is compared, because a
 * server often reports its own host name in listenurl.
 */
package pl.gallavex.radiorecorder;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BroadcasterInfo {
    /** The mount's title, or "" when the server has no status page, no such mount or no title. */
    public static String live(String streamUrl) throws IOException {
        URL stream = new URL(StreamRules.validate(streamUrl));
        String status = stream.getProtocol() + "://" + stream.getHost() + (stream.getPort() < 0 ? "" : ":" + stream.getPort()) + "/status-json.xsl";
        JSONObject stats;
        try { stats = new JSONObject(RadioHttp.get(status, 1_048_576, 5000)).getJSONObject("icestats"); }
        catch (org.json.JSONException notIcecast) { return ""; }
        Object sources = stats.opt("source");
        JSONArray list = sources instanceof JSONArray ? (JSONArray) sources : new JSONArray();
        if (sources instanceof JSONObject) list.put(sources);
        for (int i = 0; i < list.length(); i++) {
            JSONObject source = list.optJSONObject(i);
            if (source == null) continue;
            try {
                if (new URL(source.optString("listenurl")).getPath().equals(stream.getPath()))
                    return source.optString("title").trim();
            } catch (IOException ignored) { }
        }
        return "";
    }
}
