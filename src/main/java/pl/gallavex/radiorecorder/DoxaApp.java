/*
 * Runs Store.recover at each process start, before any activity is created.
 */
package pl.gallavex.radiorecorder;

import android.app.Application;

public final class DoxaApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Store.recover(this);
    }
}
