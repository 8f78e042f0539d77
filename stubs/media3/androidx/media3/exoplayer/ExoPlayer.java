/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer. It has no decoder or audio output (the device
 * side is out of reach here), but it really reads the media source's bytes on its own thread and
 * reports BUFFERING, then READY once audio bytes arrive, ENDED at the end of input, or an error,
 * on the looper that built it, as the real player does.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    private final Handler events;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource source;
    private boolean playWhenReady;
    private volatile boolean released;
    private volatile DataSource reading;
    private int state = STATE_IDLE;

    private ExoPlayer(Looper looper) { events = new Handler(looper); }

    public static final class Builder {
        public Builder(Context context) {}
        public ExoPlayer build() { return new ExoPlayer(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()); }
    }

    public void addListener(Player.Listener listener) { listeners.add(listener); }
    public void setMediaSource(MediaSource mediaSource) { source = mediaSource; }
    public void setPlayWhenReady(boolean play) { playWhenReady = play; }
    public int getPlaybackState() { return state; }

    public void prepare() {
        if (source == null || released) return;
        MediaSource media = source;
        report(STATE_BUFFERING);
        Thread loader = new Thread(() -> load(media), "ExoPlayer-stand-in");
        loader.setDaemon(true);
        loader.start();
    }

    private void load(MediaSource media) {
        DataSource data = media.dataSourceFactory().createDataSource();
        reading = data;
        try {
            data.open(new DataSpec(media.getMediaItem().uri));
            byte[] buffer = new byte[8192]; boolean ready = false; int n;
            while (!released && (n = data.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                if (n > 0 && !ready && playWhenReady) { ready = true; report(STATE_READY); }
            }
            if (!released) report(STATE_ENDED);
        } catch (Exception e) {
            if (!released) events.post(() -> {
                if (released) return;
                PlaybackException error = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
                for (Player.Listener l : listeners) l.onPlayerError(error);
            });
        } finally {
            try { data.close(); } catch (Exception ignored) {}
        }
    }

    private void report(int next) {
        events.post(() -> {
            if (released || state == next) return;
            state = next;
            for (Player.Listener l : listeners) l.onPlaybackStateChanged(next);
        });
    }

    /** Stops reporting and closes the source off the calling thread, which unblocks the reader. */
    public void release() {
        released = true; listeners.clear();
        DataSource data = reading;
        if (data != null) new Thread(() -> { try { data.close(); } catch (Exception ignored) {} }, "ExoPlayer-release").start();
    }
}
