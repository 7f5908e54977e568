/*
 * Runs a foreground service that keeps an ongoing notification for the radio station and handles
 * start, play/pause, resume, pause and stop intents. A client bound in the same process gets the
 * service through LocalBinder and registers an OnForegroundServiceListener, which receives status
 * strings and metadata. The start action stores the stream and image URLs, sets mIsRunning,
 * creates the notification channel on Android O and later, and calls startForeground with id 101.
 * The play/pause, resume and pause actions act only while mIsRunning is true, and rebuild the
 * notification under the same id so its button shows Play or Pause according to mIsPausing. The
 * stop action and forceStopAll clear the running flag, remove the notification and stop the
 * service.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.radio.rock.R;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;

public class ForegroundService extends Service {
    private static final String TAG = ForegroundService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();
    /**
     * Returns the enclosing instance so a bound client can call setOnForegroundServiceListener on
     * it directly.
     */
    public class LocalBinder extends Binder {
        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }

    private NotificationManager mNotificationManager;
    /**
     * Created by the start action and replaced by changeNotificationState;
     * initNotificationWithCover edits it in place, so it throws NullPointerException if it runs
     * before the start action.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    private String mUrl;
    private AudioTrack mAudioTrack;
    /**
     * Set by playMusic and cleared by stopMusic; the play/pause, resume and pause actions do
     * nothing while it is false.
     */
    private boolean mIsRunning;
    private boolean mIsPlaying;
    /**
     * True while paused; it picks the notification button's icon and label in
     * changeNotificationState.
     */
    private boolean mIsPausing;
    private String mArtist;
    private String mTrack;
    private String mKey;
    private String mValue;
    private String httpImageUrl;
    private Bitmap mLargeSongArt;
    private Bitmap mBlurLargeSongArt;
    private Bitmap mLargeAlbumArt;
    private Bitmap mBlurLargeAlbumArt;

    private int mAudioBufferCapacityMs;
    private int mAudioBufferSizeMs;

    /**
     * May be null; every callback site checks it before calling.
     */
    private OnForegroundServiceListener mListener;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both PendingIntents are rebuilt on every command: the content intent opens MainActivity,
        // and the player intent sends the play/pause action back to this service.
        Intent mainIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        Intent playerIntent = new Intent(this, ForegroundService.class);
        playerIntent.setAction("FOREGROUND_SERVICE_PLAYER_ACTION");
        PendingIntent pendingPlayerIntent = PendingIntent.getService(this, 0, playerIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);

        // START_STICKY restarts deliver a null intent, and such a call falls through to the return
        // without acting.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            switch (action) {
                case "FOREGROUND_SERVICE_START_SERVICE":
                    Log.i(TAG, "Received Start Foreground Intent ");

                    mUrl = intent.getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM");
                    httpImageUrl = intent.getStringExtra("FOREGROUND_SERVICE_EXTRA_HTTPWEBIMAGE");
                    // Extras that are absent come back as null and are stored as they are.
                    playMusic(mUrl);

                    // Channels are required from Android O; the id here must match the one passed
                    // to every builder below and in changeNotificationState.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String CHANNEL_ID = "radio_channel";
                        String CHANNEL_NAME = Info.StationName;
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                        mNotificationManager.createNotificationChannel(channel);
                    }
                    mNotificationBuilder = new NotificationCompat.Builder(this, "radio_channel")
                            .setContentTitle(Info.StationName)
                            .setTicker(Info.StationName)
                            .setContentText(Info.StationName)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .addAction(android.R.drawable.ic_media_pause, "Pause", pendingPlayerIntent);
                    // The same id 101 is used by notify and cancel, so later updates replace this
                    // notification.
                    startForeground(101, mNotificationBuilder.build());
                    break;
                case "FOREGROUND_SERVICE_PLAYER_ACTION":
                    Log.i(TAG, "Clicked Play/Pause");

                    if (mIsRunning) {
                        // A missing or uninitialised track is reported as stopped and the service
                        // shut down, because AudioTrack.play or pause on an uninitialised track
                        // throws IllegalStateException.
                        if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                            if (mListener != null)
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                            forceStopAll();
                        } else {

                            // Toggles the state: false becomes true and the track pauses; the next
                            // tap turns it back to false and the track resumes.
                            mIsPausing = !mIsPausing;

                            if (mIsPausing) {
                                mAudioTrack.pause();
                                if (mListener != null)
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");
                            } else {
                                mAudioTrack.play();
                                if (mListener != null)
                                    mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");
                            }

                            // Rebuilds the notification so the button reads Play while paused and
                            // Pause while playing.
                            changeNotificationState(pendingIntent, pendingPlayerIntent);

                        }
                    }
                    break;
                case "FOREGROUND_SERVICE_RESUME_SERVICE":
                    Log.i(TAG, "Received Resume Foreground Intent");

                    if (mIsRunning) {
                        if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                            if (mListener != null)
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                            forceStopAll();
                        } else {

                            // Forces the flag to false whatever it was, so resuming an already
                            // playing track just calls play again and still reports RESUMED.
                            mIsPausing = false;

                            mAudioTrack.play();
                            if (mListener != null)
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_RESUMED");

                            changeNotificationState(pendingIntent, pendingPlayerIntent);

                        }
                    }
                    break;
                case "FOREGROUND_SERVICE_PAUSE_SERVICE":
                    Log.i(TAG, "Received Pause Foreground Intent");

                    if (mIsRunning) {
                        if (mAudioTrack == null || mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                            if (mListener != null)
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
                            forceStopAll();
                        } else {

                            // Forces the flag to true, so a repeated pause calls pause again and
                            // reports PAUSED again.
                            mIsPausing = true;

                            mAudioTrack.pause();
                            if (mListener != null)
                                mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_PAUSED");

                            changeNotificationState(pendingIntent, pendingPlayerIntent);

                        }
                    }
                    break;
                case "FOREGROUND_SERVICE_STOP_SERVICE":
                    Log.i(TAG, "Received Stop Foreground Intent");

                    // Drops queued audio and stops the track. The track is only touched when it is
                    // initialised.
                    if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        mAudioTrack.flush();
                        mAudioTrack.stop();
                    }
                    // After the track is handled, the teardown matches forceStopAll.
                    stopMusic();
                    stopForeground(true);
                    stopSelf();
                    mNotificationManager.cancel(101);
                    break;
            }
        }

        // Asks the system to recreate the service after it is killed; the restart arrives with a
        // null intent.
        return START_STICKY;
    }

    /**
     * Starts a fresh builder because addAction appends, so editing the old builder would add a
     * second button on each change.
     */
    private void changeNotificationState(PendingIntent pendingIntent, PendingIntent pendingPlayerIntent) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
        String CHANNEL_ID = "radio_channel";
        mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(Info.StationName)
                .setTicker(Info.StationName)
                .setContentText(Info.StationName)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(mIsPausing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, mIsPausing ? "Play" : "Pause", pendingPlayerIntent);

        // Posting under id 101 replaces the foreground notification rather than adding another.
        mNotificationManager.notify(101, mNotificationBuilder.build());
    }

    /**
     * Used when the track is missing or uninitialised; it skips the flush and stop that the stop
     * action applies to the track.
     */
    private void forceStopAll() {
        Log.i(TAG, "FORCE_STOP_ALL");
        stopMusic();
        stopForeground(true);
        stopSelf();
        mNotificationManager.cancel(101);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "In onDestroy");

        stopForeground(true);
        stopMusic();

        // A listener can receive STOPPED twice, once from forceStopAll and again here when the
        // service is destroyed.
        if (mListener != null) mListener.onPlayerStatusChanged("FOREGROUND_SERVICE_PLAYER_STOPPED");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Song art takes precedence: when it is present, album art is cleared, the song art is blurred
     * with radius 40 and scaled to 100x100 as the icon, and the else-if below is skipped. With
     * only album art, that art is used instead, and with neither, the logo is used. The content
     * text ends up as "Now playing: " plus cover, and the listener then gets the artist, track and
     * all four bitmaps, any of which may be null.
     */
    private void initNotificationWithCover(String cover) {

        if (mLargeSongArt != null) {
            mLargeAlbumArt = null;
            mBlurLargeSongArt = MIFastBlur.doBlur(mLargeSongArt, 40, false);

            Bitmap largeIcon = Bitmap.createScaledBitmap(mLargeSongArt, 100, 100, false);
            mNotificationBuilder.setLargeIcon(largeIcon);
        }

        mNotificationBuilder.setContentText(mArtist + " - " + mTrack);

        if (mLargeAlbumArt != null) {
            mBlurLargeAlbumArt = MIFastBlur.doBlur(mLargeAlbumArt, 40, false);

            Bitmap largeIcon = Bitmap.createScaledBitmap(mLargeAlbumArt, 100, 100, false);
            mNotificationBuilder.setLargeIcon(largeIcon);
        } else if (mLargeSongArt == null) {
            mBlurLargeAlbumArt = null;
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
            Bitmap b = Bitmap.createScaledBitmap(icon, 100, 100, false);
            mNotificationBuilder.setLargeIcon(b);
        }

        mNotificationBuilder.setContentText("Now playing: " + cover).setWhen(0);

        mNotificationManager.notify(101, mNotificationBuilder.build());

        if (mListener != null)
            mListener.onPlayerMetadataChanged(mArtist, mTrack, mLargeSongArt, mBlurLargeSongArt, mLargeAlbumArt, mBlurLargeAlbumArt);
    }

    /**
     * Only marks the service as running; that flag is what the player actions check.
     */
    private void playMusic(String mUrl) {
        mIsRunning = true;
    }

    private void stopMusic() {
        mIsRunning = false;
    }

    /**
     * Splits at the first '-' and falls back to ':' when '-' is absent or at index 0. For example,
     * "Artist - Song" gives pos 7 and returns "Artist", and "Artist: Song" returns "Artist". With
     * neither separator past index 0, the whole title is returned trimmed.
     */
    private String getArtistFromAAC(String streamTitle) {

        String key = "-";
        int pos = streamTitle.indexOf(key);

        if (pos <= 0) {
            key = ":";
            pos = streamTitle.indexOf(key);
        }

        if (pos > 0)
            return streamTitle.substring(0, pos).trim();
        else
            return streamTitle.trim();
    }

    private String getTrackFromAAC(String streamTitle) {
        // indexOf returns -1 when the character is absent, so the +1 makes startPos 0, which the
        // check below treats as not found. Unlike the artist split, a '-' at index 0 still counts
        // here.
        int startPos = streamTitle.indexOf("-") + 1;

        if (startPos <= 0) {
            startPos = streamTitle.indexOf(":") + 1;
        }

        String track = (startPos > 0 ? streamTitle.substring(startPos) : streamTitle);

        // For "Artist - Song (Live)", startPos is 8 and '(' is at 14, so substring(8, 14) trims to
        // "Song".
        int pos1 = streamTitle.indexOf("(");
        if (pos1 > 0 && startPos <= pos1)
            track = streamTitle.substring(startPos, pos1);

        // The '[' cut runs last and so wins over the '(' cut, even when '(' comes first: "A - B
        // (y) [x]" yields "B (y)".
        int pos2 = streamTitle.indexOf("[");
        if (pos2 > 0 && startPos <= pos2)
            track = streamTitle.substring(startPos, pos2);

        return track.trim();
    }

    /**
     * Returns an ARGB_8888 bitmap of the same size with the source drawn at the origin with no
     * paint.
     */
    private Bitmap blurBitmap(Bitmap bitmap) {
        Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bitmap, 0, 0, null);

        return bmp;
    }

    /**
     * Status strings passed to onPlayerStatusChanged are FOREGROUND_SERVICE_PLAYER_STOPPED, PAUSED
     * or RESUMED.
     */
    public interface OnForegroundServiceListener {
        void onPlayerMetadataChanged(String artist, String track, Bitmap largeSongArt, Bitmap blurLargeSongArt, Bitmap largeAlbumArt, Bitmap blurLargeAlbumArt);
        void onPlayerPCMFeedBufferChanged(boolean isPlaying, int audioBufferCapacityMs, int audioBufferSizeMs);
        void onPlayerStatusChanged(String state);
    }

    /**
     * Holds one listener; a new call replaces the old one, and null detaches it because each call
     * site checks for null.
     */
    public void setOnForegroundServiceListener(OnForegroundServiceListener listener) {
        mListener = listener;
    }
}
