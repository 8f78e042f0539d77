/*
 * Plays one station for RadioService. The stream goes through a PlaybackRelay, whose private
 * loopback address the Media3 player opens with RadioDataSource, so the player gets the same
 * validated, frame-aligned bytes as the recorder. Player states come back on the main looper as
 * the listener's buffering, playing and failed calls; the service drops calls from a player it
 * has already replaced.
 */
package pl.gallavex.radiorecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

public final class RadioPlayer {
    public interface Listener {
        void buffering(String message);
        void playing(String message);
        void failed(String message);
    }

    private final Context context;
    private final String url;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PlaybackRelay relay;
    private ExoPlayer player;
    private boolean released;

    public RadioPlayer(Context context, String url, Listener listener) {
        this.context = context; this.url = url; this.listener = listener;
    }

    public void start() {
        try { relay = new PlaybackRelay(url); }
        // An address the relay refuses is reported like any other playback failure, after start
        // returns, as the player's own errors are.
        catch (Exception e) { main.post(() -> { if (!released) listener.failed("Nieprawidłowy stream: " + e.getMessage()); }); return; }
        player = new ExoPlayer.Builder(context).build();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (released) return;
                if (state == Player.STATE_BUFFERING) listener.buffering("Buforowanie:");
                else if (state == Player.STATE_READY) listener.playing("Odtwarzanie przez lokalny przekaźnik");
                else if (state == Player.STATE_ENDED) listener.failed("Stream zakończył transmisję. " + relay.error());
            }
            @Override public void onPlayerError(PlaybackException error) {
                // The relay keeps the upstream's own error, which says more than the player's.
                if (!released) listener.failed("Błąd odtwarzacza: " + error.getMessage() + " " + relay.error());
            }
        });
        player.setMediaSource(new ProgressiveMediaSource.Factory(RadioDataSource::new).createMediaSource(MediaItem.fromUri(relay.url())));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    public void release() {
        released = true;
        if (player != null) player.release();
        if (relay != null) relay.close();
    }
}
