/*
 * Keeps at most one planned recording, stored in preferences as start, end and station JSON, with
 * one exact wake-up alarm that fires shortly before the start. schedule checks its preconditions,
 * saves the plan and then arms the alarm. cancel removes both the alarm and the saved plan.
 * restore re-arms a saved future plan and drops one whose start has passed. All three share the
 * PendingIntent from intent, which is what lets cancel find the alarm the others set.
 */
package pl.gallavex.radiorecorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Schedules, cancels and restores the alarm for a planned recording. */
public final class Plans {
    /**
     * The fixed request code and identical explicit intent make every call yield a matching
     * PendingIntent, so a new alarm replaces the old one and cancel removes it.
     */
    static PendingIntent intent(Context c) {
        return PendingIntent.getBroadcast(c, 70, new Intent(c, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Below API 31 exact alarms need no special permission, so only newer systems are asked.
     */
    public static boolean allowed(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || c.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /**
     * Always formats in Warsaw time, whatever the device time zone.
     */
    public static String range(long start, long end) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", new Locale("pl"));
        format.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
        return format.format(new Date(start)) + " – " + format.format(new Date(end));
    }

    public static void schedule(Context c, long start, long end) {
        schedule(c, start, end, StationStore.selected(c));
    }

    public static void schedule(Context c, long start, long end, Station station) {
        if (!allowed(c)) {
            throw new IllegalStateException("Włącz zgodę „Alarmy i przypomnienia”, a potem ponów polecenie.");
        }
        // The checks run in this order: permission, then a future start with a length of at most 5
        // hours, then no saved plan, then no recording in progress.
        if (start <= System.currentTimeMillis() || end <= start || end - start > 5 * 3_600_000L) {
            throw new IllegalArgumentException("Wybierz przyszły termin i długość do 5 godzin.");
        }
        if (Store.prefs(c).getLong("planStart", 0) > 0) {
            throw new IllegalStateException("Najpierw anuluj istniejący plan.");
        }
        if (Store.prefs(c).getBoolean("recording", false)) {
            throw new IllegalStateException("Najpierw zakończ bieżące nagrywanie.");
        }
        end = DemoLimits.recordEnd(start, end, System.currentTimeMillis());
        // The plan is written synchronously before the alarm is armed; if arming throws, the keys
        // are removed, so a plan is never left saved without an alarm.
        Store.prefs(c).edit().putLong("planStart", start).putLong("planEnd", end)
                .putString("planStation", StationStore.json(station).toString()).commit();
        try {
            // The alarm fires 15 s before the start but never sooner than 1 s from now. A start 10
            // s away therefore fires after 1 s.
            c.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, Math.max(System.currentTimeMillis() + 1000, start - 15_000),
                    intent(c));
        } catch (RuntimeException e) {
            Store.prefs(c).edit().remove("planStart").remove("planEnd").remove("planStation").commit();
            throw e;
        }
        Store.message(c, "Zaplanowano: " + station.name + " • " + range(start, end)
                + ". Odsłuch nie jest wymagany.");
    }

    public static void cancel(Context c) {
        c.getSystemService(AlarmManager.class).cancel(intent(c));
        Store.prefs(c).edit().remove("planStart").remove("planEnd").remove("planStation").commit();
        Store.message(c, "Plan anulowany.");
    }

    /** Re-arms a saved plan whose start is still ahead; drops a plan whose start has already passed. */
    public static void restore(Context c) {
        long start = Store.prefs(c).getLong("planStart", 0), end = Store.prefs(c).getLong("planEnd", 0);
        if (start == 0) return;
        if (start <= System.currentTimeMillis()) {
            cancel(c);
            Store.message(c, "Pominięto plan po przerwie w działaniu telefonu. Termin rozpoczęcia już minął.");
            return;
        }
        // Without exact-alarm permission the plan stays saved but no alarm is armed.
        if (allowed(c)) c.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, Math.max(System.currentTimeMillis() + 1000, start - 15_000), intent(c));
    }
}
