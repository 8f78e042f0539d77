/*
 * Loads station logos for the lists, the main screen and the car. Decoded logos stay in a small
 * in-memory cache keyed by address; a view shows the ic_radio placeholder until its logo arrives,
 * and a view reused for another station in the meantime is left alone. A station without a logo
 * gets one once per process from its broadcaster: the stream's icy-url header names a page, and
 * that page's <link rel="icon"> is fetched and saved with StationStore.updateLogo. Downloads run
 * on two background threads and results come back on the main looper.
 */
package pl.gallavex.radiorecorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StationArtwork {
    private static final LruCache<String, Bitmap> memory = new LruCache<>(48);
    /** Station ids whose icy-url page was already asked, so a station without any icon is not probed again. */
    private static final Set<String> tried = Collections.synchronizedSet(new HashSet<>());
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService downloads = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Station-artwork"); t.setDaemon(true); return t; });
    private static final Pattern ICON = Pattern.compile("(?is)<link\\b[^>]*\\brel\\s*=\\s*[\"']?[^\"'>]*\\bicon\\b[^>]*>");
    private static final Pattern HREF = Pattern.compile("(?is)\\bhref\\s*=\\s*[\"']([^\"']+)[\"']");

    public static void load(ImageView view, Station station) {
        String key = station.id + "|" + station.logo;
        view.setTag(key);
        Bitmap cached = station.logo.isEmpty() ? null : memory.get(station.logo);
        if (cached != null) { view.setImageBitmap(cached); return; }
        view.setImageResource(R.drawable.ic_radio);
        Context context = view.getContext().getApplicationContext();
        downloads.execute(() -> {
            Bitmap art = fetch(context, station);
            if (art != null) main.post(() -> { if (key.equals(view.getTag())) view.setImageBitmap(art); });
        });
    }

    public static void prefetch(Context context, Station station) {
        Context app = context.getApplicationContext();
        downloads.execute(() -> fetch(app, station));
    }

    /** The callback gets null when the station has no usable logo. */
    public static void forCar(Context context, Station station, Consumer<Bitmap> callback) {
        Context app = context.getApplicationContext();
        downloads.execute(() -> { Bitmap art = fetch(app, station); main.post(() -> callback.accept(art)); });
    }

    private static Bitmap fetch(Context context, Station station) {
        if (!station.logo.isEmpty()) return bitmap(station.logo);
        if (!tried.add(station.id)) return null;
        try {
            String found = pageIcon(station.url);
            Bitmap art = found.isEmpty() ? null : bitmap(found);
            if (art != null) StationStore.updateLogo(context, station, found);
            return art;
        } catch (Exception broadcasterOffline) { return null; }
    }

    /** Reads only the response headers of the stream, then the page that icy-url points at. */
    static String pageIcon(String streamUrl) throws IOException {
        String page;
        try (StreamSource stream = StreamSource.open(streamUrl, 5000)) { page = stream.connection.getHeaderField("icy-url"); }
        if (page == null || Station.validLogo(page).isEmpty()) return "";
        Matcher link = ICON.matcher(RadioHttp.get(page, 1_048_576, 8000));
        while (link.find()) {
            Matcher href = HREF.matcher(link.group());
            if (href.find()) return Station.validLogo(new URL(new URL(page), href.group(1).trim()).toString());
        }
        return "";
    }

    private static Bitmap bitmap(String address) {
        Bitmap cached = memory.get(address);
        if (cached != null) return cached;
        try {
            byte[] bytes = download(address);
            Bitmap art = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (art != null) memory.put(address, art);
            return art;
        } catch (Exception unavailable) { return null; }
    }

    /** Images up to 2 MiB; the JDK follows redirects within one scheme. */
    private static byte[] download(String address) throws IOException {
        if (Station.validLogo(address).isEmpty()) throw new IOException("Nieprawidłowy adres");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "RadioRecorder/1.0 (GallaVex)");
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (out.size() + n > 2_097_152) throw new IOException("Logo za duże");
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } finally { connection.disconnect(); }
    }
}
