/*
 * Receives the planned-recording alarm armed by Plans and the boot broadcast. The alarm moves the
 * stored plan into a RECORD command: the plan keys are removed first, because RadioService.record
 * refuses while planStart is set. After a reboot the alarm is gone, so Plans.restore arms it again.
 */
package pl.gallavex.radiorecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { Plans.restore(context); return; }
        SharedPreferences p = Store.prefs(context);
        long start = p.getLong("planStart", 0), end = p.getLong("planEnd", 0);
        String station = p.getString("planStation", null);
        // A cancelled plan can still have a late alarm in flight; without a plan nothing starts.
        if (start == 0) return;
        p.edit().remove("planStart").remove("planEnd").remove("planStation").commit();
        context.startForegroundService(RadioService.command(context, "RECORD")
                .putExtra("start", start).putExtra("end", end).putExtra("station", station));
    }
}
