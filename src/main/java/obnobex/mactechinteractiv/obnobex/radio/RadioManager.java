/*
 * Owns the app's one ExoPlayer and links it to ForegroundService. with() gives one manager per
 * application context, and bind() connects to the service so that its player-status callbacks
 * arrive here. playOrPause() creates the player lazily, switches or pauses streams, and starts the
 * service with the stream and image URLs. The Player.Listener callbacks turn player states into
 * status strings, and each ICY title goes with the station image to MIItunesScraper. unbind() or
 * the service's stop report releases the player.
 */
package obnobex.mactechinteractiv.obnobex.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;

import org.greenrobot.eventbus.EventBus;

import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;
import obnobex.mactechinteractiv.obnobex.service.ForegroundService;

/**
 * Plays a station's stream on ExoPlayer and keeps ForegroundService's notification in step. The
 * player's states go out on EventBus as "PlaybackStatus_..." strings, and each ICY title as a
 * Pair of the title and its cover. One instance per app, kept on the application context.
 */
public class RadioManager implements ForegroundService.OnForegroundServiceListener, Player.Listener {

    /**
     * Static, so the player outlives activity recreation while the application context stays the
     * same.
     */
    private static RadioManager instance;

    private final Context context;
    private SimpleExoPlayer player;
    /**
     * The last requested stream, compared by playOrPause to choose between pausing and switching.
     */
    private String streamUrl;
    /**
     * The station image URL, handed to the cover lookup for every ICY title.
     */
    private String imageUrl;
    /**
     * Set by bind and cleared by unbind, so unbindService runs at most once per bind.
     */
    public boolean serviceBound;

    /**
     * Once the service connects, this registers the manager as its listener; that is how the
     * notification's stop reaches onPlayerStatusChanged.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ForegroundService.LocalBinder) binder).getService().setOnForegroundServiceListener(RadioManager.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private RadioManager(Context context) {
        this.context = context;
    }

    public static RadioManager with(Context context) {
        // Compared by identity: every context of one application returns the same application
        // context, so all callers share this instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RadioManager(context.getApplicationContext());
        }
        return instance;
    }

    public void bind() {
        // The flag is set at once rather than on connection, so unbind also releases a binding
        // that has not connected yet.
        context.bindService(new Intent(context, ForegroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Stops playback, ends the station notification and unbinds the service.
     */
    public void unbind() {
        // player is null before the first playOrPause and after stop(), so the service is told to
        // stop only while a player exists.
        if (player != null) {
            stop();
            context.startService(new Intent(context, ForegroundService.class).setAction("FOREGROUND_SERVICE_STOP_SERVICE"));
        }
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Pauses streamUrl while it plays; otherwise plays it, switching from any other station, and
     * shows the station notification.
     */
    public void playOrPause(String streamUrl, String imageUrl) {
        // Only a playing stream that equals the request is paused. For example, playing A and
        // asked for A pauses; paused on A and asked for A prepares A again; playing A and asked
        // for B replaces A with B on the same player. streamUrl must not be null here while
        // something plays.
        if (isPlaying() && streamUrl.equals(this.streamUrl)) {
            player.pause();
            return;
        }
        this.streamUrl = streamUrl;
        this.imageUrl = imageUrl;
        // Built once and reused across stations until stop releases it; the listener is attached
        // only here, so it is never added twice.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(this);
        }
        // prepare is needed after each setMediaItem and after an error leaves the player idle;
        // play then starts as soon as enough is buffered.
        player.setMediaItem(MediaItem.fromUri(streamUrl));
        player.prepare();
        player.play();
        // Sent on every play, resumes included, carrying the current stream and image.
        ContextCompat.startForegroundService(context, new Intent(context, ForegroundService.class)
                .setAction("FOREGROUND_SERVICE_START_SERVICE")
                .putExtra("FOREGROUND_SERVICE_EXTRA_STREAM", streamUrl)
                .putExtra("FOREGROUND_SERVICE_EXTRA_HTTPWEBIMAGE", imageUrl));
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * STOPPED is posted even when no player existed, so listeners always see the final state.
     */
    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        EventBus.getDefault().post("PlaybackStatus_STOPPED");
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // READY posts nothing here; PLAYING comes from onIsPlayingChanged, which gives the order
        // LOADING, PLAYING on a start.
        if (state == Player.STATE_BUFFERING) {
            EventBus.getDefault().post("PlaybackStatus_LOADING");
        } else if (state == Player.STATE_ENDED) {
            EventBus.getDefault().post("PlaybackStatus_STOPPED");
        } else if (state == Player.STATE_IDLE) {
            EventBus.getDefault().post("PlaybackStatus_IDLE");
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // When playback stops, PAUSED is posted only when play-when-ready is off while READY, that
        // is, after a pause call. Buffering, ending and errors are reported through
        // onPlaybackStateChanged or onPlayerError instead.
        if (isPlaying) {
            EventBus.getDefault().post("PlaybackStatus_PLAYING");
        } else if (!player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
            EventBus.getDefault().post("PlaybackStatus_PAUSED");
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Posted for any playback error; the player then drops to IDLE, which
        // onPlaybackStateChanged posts as well.
        EventBus.getDefault().post("PlaybackStatus_ERROR");
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // One metadata batch can hold several entries, and each IcyInfo with a title starts a
        // lookup of its own.
        for (int i = 0; i < metadata.length(); i++) {
            if (metadata.get(i) instanceof IcyInfo && ((IcyInfo) metadata.get(i)).title != null) {
                final String title = ((IcyInfo) metadata.get(i)).title;
                // Each lookup captures its own title, so a late result is still paired with the
                // title it was started for.
                new MIItunesScraper(null, title, imageUrl, new MIItunesScraper.ItuneCover() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // MainActivity blurs the cover, so a title without any image is not posted.
                        if (bitmap != null) {
                            EventBus.getDefault().post(new Pair<>(title, bitmap));
                        }
                    }
                });
            }
        }
    }

    /**
     * The notification's Pause button ends in STOPPED, since the service holds no AudioTrack.
     */
    @Override
    public void onPlayerStatusChanged(String state) {
        // Any other state is ignored.
        if ("FOREGROUND_SERVICE_PLAYER_STOPPED".equals(state)) {
            stop();
        }
    }

    /**
     * Left empty: titles and covers reach EventBus through onMetadata instead.
     */
    @Override
    public void onPlayerMetadataChanged(String artist, String track, Bitmap largeSongArt, Bitmap blurLargeSongArt, Bitmap largeAlbumArt, Bitmap blurLargeAlbumArt) {
    }

    @Override
    public void onPlayerPCMFeedBufferChanged(boolean isPlaying, int audioBufferCapacityMs, int audioBufferSizeMs) {
    }
}
