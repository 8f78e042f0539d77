/*
 * Sets a TextView to the live text kept in shared preferences when the given station is playing
 * and matches the stored liveStation id, and to a fixed prompt otherwise.
 */
package pl.gallavex.radiorecorder;

import android.content.SharedPreferences;
import android.widget.TextView;

public final class LiveInfoController {
    private final TextView view;

    public LiveInfoController(TextView view) {
        this.view = view;
    }

    public void update(Station station, boolean playing) {
        SharedPreferences p = Store.prefs(view.getContext());
        view.setText(playing && station.id.equals(p.getString("liveStation", "")) ?
                p.getString("liveText", "Pobieranie informacji na żywo…") :
                "Informacje o audycji pojawią się po włączeniu radia");
    }

    public void stop() {}
}
