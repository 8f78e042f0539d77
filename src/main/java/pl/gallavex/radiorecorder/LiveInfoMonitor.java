/*
 * Polls live programme titles for the playing station on a background thread and delivers Polish
 * display text to a listener on the main looper. update starts one worker per station id and URL
 * pair, stopping any previous one. stop cancels the worker's Request and interrupts the worker
 * thread. A generation counter, bumped on every stop, lets results posted by an old worker be
 * discarded.
 */
package pl.gallavex.radiorecorder;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class LiveInfoMonitor {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<String> listener;
    private Thread worker;
    private LiveInfoClient.Request request;
    private String activeKey = "";
    /**
     * A plain field read by runnables posted to the main looper, so the comparison is only
     * reliable when update and stop also run on that thread.
     */
    private int generation;

    public LiveInfoMonitor(Consumer<String> listener) {
        this.listener = listener;
    }

    public void update(Station station, boolean playing) {
        if (!playing) {
            if (!activeKey.isEmpty()) stop();
            listener.accept("Informacje o audycji pojawią się po włączeniu radia");
            return;
        }
        String key = station.id + '|' + station.url;
        // Repeated calls for the same station and URL keep the running worker; a changed URL for
        // the same id restarts it.
        if (key.equals(activeKey)) return;
        stop();
        activeKey = key;
        // Captured after stop() has incremented generation, so this worker's results are delivered
        // only until the next stop.
        int current = generation;
        listener.accept("Pobieranie informacji na żywo…");
        request = new LiveInfoClient.Request();
        LiveInfoClient.Request currentRequest = request;
        worker = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                LiveInfoClient.Result result;
                try {
                    result = currentRequest.fetch(station.url);
                } catch (Exception e) {
                    result = new LiveInfoClient.Result(LiveInfoClient.State.ERROR, "");
                }
                LiveInfoClient.Result currentResult = result;
                main.post(() -> {
                    // Results from a stopped or replaced monitoring session are dropped.
                    if (current != generation) return;
                    listener.accept(currentResult.state == LiveInfoClient.State.TITLE ?
                            "TERAZ NA ANTENIE\n" + currentResult.title :
                            currentResult.state == LiveInfoClient.State.UNAVAILABLE ?
                                    "Brak informacji od nadawcy" :
                                    "Informacje na żywo chwilowo niedostępne");
                });
                try {
                    // Waits 60 s after UNAVAILABLE and 30 s after TITLE or ERROR. If stop() runs
                    // mid-fetch, cancel makes fetch throw, and the generation check drops the
                    // resulting ERROR. The interrupt flag then makes this sleep throw at once,
                    // ending the thread.
                    Thread.sleep(result.state == LiveInfoClient.State.UNAVAILABLE ? 60_000L : 30_000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }, "Radio-live-info");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        ++generation;
        activeKey = "";
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }
}
