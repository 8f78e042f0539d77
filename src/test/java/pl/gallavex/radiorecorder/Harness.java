/*
 * Shared set-up for the Robolectric tests: the local stub server stands in for every outside
 * server, RadioService gets the intents the app starts, and until() lets background threads and
 * the paused main looper run together.
 */
package pl.gallavex.radiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.LocalRadioServer;

public abstract class Harness {
    protected LocalRadioServer server;
    protected Application app;
    protected RadioService service;

    @Before public void pointAtStubServer() throws Exception {
        server = LocalRadioServer.shared();
        System.setProperty("radiorecorder.doxa", server.url("/quiet.mp3"));
        System.setProperty("radiorecorder.catalog", server.url(""));
        app = RuntimeEnvironment.getApplication();
    }

    /** Hands every intent the app started to one RadioService, as the system would. */
    protected void deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!RadioService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(RadioService.class).create().get();
            service.onStartCommand(i, 0, 1);
        }
    }

    /** Runs the main looper and the service until the condition holds, for at most 20 real seconds. */
    protected void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle(); deliver();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Warunek nie został spełniony");
    }

    protected Station station(String id, String name, String path) { return new Station(id, name, server.url(path), "MP3", "Polska"); }
}
