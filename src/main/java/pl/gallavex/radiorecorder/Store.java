/*
 * Wraps the app-private "radio" SharedPreferences as the shared state store. It holds the status
 * message, the recordings list as a JSON array, and the recording and playback flags. changed
 * sends the UPDATE broadcast limited to this package, and message stores a text and then calls
 * changed. recover tidies up after a session that ended while recording: it unpends and lists the
 * partial file, then resets every activity flag.
 */
package pl.gallavex.radiorecorder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    public static final String UPDATE = "pl.gallavex.radiorecorder.UPDATE";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("radio", Context.MODE_PRIVATE);
    }

    public static void message(Context context, String text) {
        // apply updates the in-memory preferences at once and writes to disk later, so receivers
        // of the broadcast in this process already read the new message.
        prefs(context).edit().putString("message", text).apply();
        changed(context);
    }

    public static void changed(Context context) {
        context.sendBroadcast(new Intent(UPDATE).setPackage(context.getPackageName()));
    }

    public static synchronized JSONArray files(Context context) {
        try {
            // A corrupt value yields an empty array. The stored string is replaced only on the
            // next addFile or removeFile.
            return new JSONArray(prefs(context).getString("files", "[]"));
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    public static synchronized void addFile(Context context, Uri uri, String name, boolean interrupted) {
        JSONArray files = files(context);
        // Ten sam URI nie jest dodawany dwukrotnie.
        for (int i = 0; i < files.length(); i++) {
            // Entries are matched by the URI's string form.
            if (uri.toString().equals(files.optJSONObject(i).optString("uri"))) return;
        }
        try {
            JSONObject file = new JSONObject();
            file.put("uri", uri.toString());
            file.put("name", name);
            // Milliseconds since the epoch, taken when the entry is added.
            file.put("time", System.currentTimeMillis());
            file.put("interrupted", interrupted);
            files.put(file);
            prefs(context).edit().putString("files", files.toString()).apply();
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static synchronized void removeFile(Context context, String target) {
        JSONArray files = files(context);
        JSONArray other = new JSONArray();
        // Usuwa tylko wpis z listy; plik w MediaStore zostaje.
        for (int i = 0; i < files.length(); i++)
            if (!target.equals(files.optJSONObject(i).optString("uri")))
                other.put(files.optJSONObject(i));
        // Rewrites the list and broadcasts even when no entry matched the target.
        prefs(context).edit().putString("files", other.toString()).apply();
        changed(context);
    }

    public static void recover(Context context) {
        SharedPreferences preferences = prefs(context);
        // A leftover activeUri means a recording was not finished. The MediaStore item is unpended
        // and listed with interrupted set to true.
        String recovered = preferences.getString("activeUri", null);
        if (recovered != null) {
            Uri uri = Uri.parse(recovered);
            try {
                // Zdejmuje flagę pending, aby fragment był widoczny, i zapisuje go jako przerwany.
                ContentValues pending = new ContentValues();
                pending.put(MediaStore.Audio.Media.IS_PENDING, 0);
                context.getContentResolver().update(uri, pending, null, null);
            } catch (Exception ignored) {
                // Błąd aktualizacji nie przerywa odzyskiwania stanu ani nie pomija wpisu na liście.
            }
            // The fallback name is used when activeName was never stored.
            addFile(context, uri, preferences.getString("activeName", "Przerwane nagranie.mp3"), true);
        }
        // The flags are reset on every call, whether or not anything was recovered.
        preferences.edit()
                .remove("activeUri")
                .remove("activeName")
                .remove("recordStation")
                .putBoolean("recording", false)
                .putBoolean("playing", false)
                .putBoolean("connectingPlay", false)
                .apply();
        if (recovered != null) {
            message(context, "Poprzednie nagrywanie zostało przerwane. Sprawdź zapisany fragment na liście nagrań.");
        }
    }
}
