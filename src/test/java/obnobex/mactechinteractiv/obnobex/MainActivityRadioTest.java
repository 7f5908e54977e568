/*
 * Drives MainActivity under Robolectric and checks playback through the status strings that
 * RadioManager posts on EventBus. The test registers itself as a subscriber, records each status
 * without its PlaybackStatus_ prefix, and waits for the expected one using TestHost's polling
 * helpers. The scenarios cover play and pause with the foreground notification, switching
 * stations, ICY titles with covers, a dead stream, the notification's pause action, the volume
 * bar, phone calls and network loss.
 */
package obnobex.mactechinteractiv.obnobex;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.telephony.TelephonyManager.*;
import static android.view.View.VISIBLE;
import static obnobex.mactechinteractiv.obnobex.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.radio.rock.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;

@RunWith(RobolectricTestRunner.class)
public class MainActivityRadioTest {
    /**
     * Cleared before each action, so assertions see only what that action caused.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<MainActivity> c;
    private MainActivity a;

    /**
     * EventBus matches by parameter type, so every posted String arrives here, while the Pair
     * title events do not.
     */
    @Subscribe
    public void on(String status) {
        events.add(status.replace("PlaybackStatus_", ""));
    }

    @Before
    public void setUp() throws Exception {
        c = mainActivity();
        a = c.get();
        // Registered after the activity is built, so statuses posted during its startup are not
        // recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Needed because EventBus.getDefault() is shared by every test in the run.
        EventBus.getDefault().unregister(this);
        c.destroy();
    }

    /**
     * Both play and pause go through a.stop's click; the log is cleared first, and the call
     * returns once status has been seen.
     */
    private void tap(String status) throws Exception {
        events.clear();
        a.stop.performClick();
        until(status);
    }

    private void until(String status) throws Exception {
        waitFor(status, () -> events.contains(status));
    }

    /**
     * Pops the next service start from the application; it is null when none happened, which later
     * assertions rely on.
     */
    private Intent started() {
        return shadowOf(a.getApplication()).getNextStartedService();
    }

    private Notification notification() {
        // Looks up the notification with id 101, which is null once it has been cancelled.
        return shadowOf(a.getSystemService(NotificationManager.class)).getNotification(101);
    }

    /**
     * null means offline, since NetworkUtil reads no active network as TYPE_NOT_CONNECTED; the
     * broadcast makes the receivers read the new state.
     */
    private void network(NetworkInfo info) {
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void playShowsStationNotificationAndTapAgainPauses() throws Exception {
        // A fresh start reports exactly LOADING and then PLAYING.
        tap("PLAYING");
        assertEquals(List.of("LOADING", "PLAYING"), events);
        assertEquals(VISIBLE, a.stop.getVisibility());
        assertNotEquals(VISIBLE, a.play.getVisibility());
        // After deliverServiceIntents, the service must be in the foreground with the station name
        // as the notification title.
        deliverServiceIntents();
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        assertEquals(Info.StationName, notification().extras.getString(Notification.EXTRA_TITLE));
        // A second tap on the same stream pauses it rather than reloading it.
        tap("PAUSED");
        assertEquals(VISIBLE, a.play.getVisibility());
        assertFalse(a.radioManager.isPlaying());
    }

    @Test
    public void pickingAnotherStationSwitchesTheStream() throws Exception {
        tap("PLAYING");
        deliverServiceIntents();
        events.clear();
        // The station at list position 1 replaces the current one on the same player: PLAYING
        // again, the service started with the new URL, and no PAUSED in between.
        a.findViewById(R.id.buttonList).performClick();
        ((ListView) a.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        until("PLAYING");
        assertEquals("http://icecast.example/pop", started().getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM"));
        assertFalse(events.contains("PAUSED"));
    }

    @Test
    public void icyTitleShowsWithItsCover() throws Exception {
        tap("PLAYING");
        TextView title = a.findViewById(R.id.songTitle);
        // The title shows only after ICY metadata has arrived and a cover was found, since
        // RadioManager posts nothing without a bitmap.
        waitFor("title", () -> title.length() > 0);
        assertTrue(Files.readString(Path.of("stubs/titles.txt")).contains(title.getText()));
        // The cover must be exactly a BitmapDrawable, not any other drawable type.
        assertSame(BitmapDrawable.class, ((ImageView) a.findViewById(R.id.imageView2)).getDrawable().getClass());
        // the cover is looked up by the title in the iTunes search, and fetched
        assertTrue(stubLog().contains("GET itunes.apple.com/search?term=" + Uri.encode(title.getText().toString())));
        assertTrue(stubLog().contains("/600x600bb.jpg"));
    }

    @Test
    public void deadStreamShowsError() throws Exception {
        // Changing item 0's stream URL before the tap makes the play fail.
        a.feed.getItem(0).setRadioStreamUrl("http://icecast.example/nothing");
        tap("ERROR");
        assertEquals(a.getString(R.string.status_error), ShadowToast.getTextOfLatestToast());
        // After ERROR the player drops to IDLE, and only then are the play button visible again
        // and the spinner hidden.
        until("IDLE");
        assertEquals(VISIBLE, a.play.getVisibility());
        assertNotEquals(VISIBLE, a.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void notificationPauseStopsPlaybackAndRemovesNotification() throws Exception {
        tap("PLAYING");
        deliverServiceIntents();
        // The first notification action's saved intent goes straight to the service, as a tap on
        // it would; RadioManager turns the resulting stop into STOPPED and releases the player.
        service.onStartCommand(shadowOf(notification().actions[0].actionIntent).getSavedIntent(), 0, 2);
        until("STOPPED");
        assertFalse(a.radioManager.isPlaying());
        assertEquals(VISIBLE, a.play.getVisibility());
        assertNull(notification());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void volumeBarFollowsAndSetsMusicVolume() throws Exception {
        AudioManager am = a.getSystemService(AudioManager.class);
        am.setStreamVolume(STREAM_MUSIC, 5, 0);
        // The activity is rebuilt after the volume is set to 5 to check that the bar starts from
        // the current volume and the maximum.
        c.destroy();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        SeekBar bar = c.get().findViewById(R.id.seekBar1);
        assertEquals(am.getStreamMaxVolume(STREAM_MUSIC), bar.getMax());
        assertEquals(5, bar.getProgress());
        am.setStreamVolume(STREAM_MUSIC, 3, 0);
        // Notifying the settings URI wakes AudioVolumeObserver; idle(40) runs its main-looper
        // handler, after which the bar shows 3.
        bar.getContext().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(40);
        assertEquals(3, bar.getProgress());
        // Moving the bar writes the music volume back, here 9.
        bar.setProgress(9);
        assertEquals(9, am.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void callPausesAndResumesOnlyWhatPlayed() throws Exception {
        TelephonyManager tm = a.getSystemService(TelephonyManager.class);
        tap("PLAYING");
        events.clear();
        // Ringing pauses playback; going offhook and then idle resumes it.
        shadowOf(tm).setCallState(CALL_STATE_RINGING);
        until("PAUSED");
        shadowOf(tm).setCallState(CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(CALL_STATE_IDLE);
        until("PLAYING");
        // After a pause by the user, a call must not resume playback: the log keeps only the tap's
        // PAUSED.
        tap("PAUSED");
        shadowOf(tm).setCallState(CALL_STATE_RINGING);
        shadowOf(tm).setCallState(CALL_STATE_IDLE);
        idle(200);
        assertEquals(List.of("PAUSED"), events);
    }

    @Test
    public void networkBackRestartsOnlyAStreamItInterrupted() throws Exception {
        NetworkInfo on = a.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        tap("PLAYING");
        deliverServiceIntents();
        // Going offline while playing ends the stream with STOPPED.
        network(null);
        // the stand-in's stream ends while offline
        until("STOPPED");
        events.clear();
        // Once the network is back, the stream restarts and the service is started again.
        network(on);
        until("PLAYING");
        assertNotNull(started());
        tap("PAUSED");
        // After a pause by the user, losing and regaining the network starts nothing: no service
        // start and no new status.
        network(null);
        network(on);
        idle(200);
        assertNull(started());
        assertEquals(List.of("PAUSED"), events);
    }
}
