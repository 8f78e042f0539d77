/*
 * Holds one playback deadline, set at the first start call and cleared by reset, and caps demo
 * recordings at three minutes.
 */
package pl.gallavex.radiorecorder;

public final class DemoLimits {
    public static final long PLAY_MS = 10 * 60 * 1000L;
    public static final long RECORD_MS = 3 * 60 * 1000L;
    private long deadline = -1L;

    public void start(long now) {
        if (deadline < 0) deadline = now + PLAY_MS;
    }

    public boolean active() { return deadline >= 0; }

    public boolean expired(long now) { return active() && now >= deadline; }

    public void reset() { deadline = -1L; }

    public static long recordEnd(long requestedEnd, long planEnd, long now) {
        // The cap counts from the later of requestedEnd and now: now 1,000 with requestedEnd 0
        // gives 181,000, lowered to planEnd when that is positive and earlier.
        long demoEnd = Math.max(requestedEnd, now) + RECORD_MS;
        return planEnd > 0 ? Math.min(planEnd, demoEnd) : demoEnd;
    }
}
