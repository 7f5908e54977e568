/*
 * Robolectric tests that drive MainActivity and VideoActivity through their views. The first test
 * starts the radio and presses Video. It checks that the radio, its notification and the
 * foreground service stop, then launches the recorded VideoActivity intent and lets its player run
 * the stream to the end; last, it checks that Podcasts opens a link. The second test toggles
 * orientation with the fullscreen button, enters picture-in-picture, and checks that the player is
 * released on stop and rebuilt on start.
 */
package obnobex.mactechinteractiv.obnobex;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.radio.rock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import obnobex.mactechinteractiv.obnobex.radio.RadioManager;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Returns the first view under main's decor view whose text matches; with no match,
     * found.get(0) throws IndexOutOfBoundsException, so a missing button fails the test at this
     * point.
     */
    private static View button(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void videoButtonStopsRadioAndPlaysStationVideo() throws Exception {
        ActivityController<MainActivity> controller = TestHost.mainActivity();
        MainActivity main = controller.get();
        main.findViewById(R.id.play).performClick();
        // Playback starts asynchronously, so the test polls instead of asserting right after the
        // click.
        TestHost.waitFor("the radio", () -> RadioManager.with(main).isPlaying());

        TestHost.deliverServiceIntents();
        button(main, "Video").performClick();
        // The asserts below depend on the service having handled what the Video click sent, hence
        // this second delivery after the click.
        TestHost.deliverServiceIntents();
        assertFalse(RadioManager.with(main).isPlaying());
        assertNull(shadowOf(main.getSystemService(NotificationManager.class)).getNotification(101));
        assertTrue(shadowOf(TestHost.service).isForegroundStopped());
        // Robolectric only records the activity start, so the test builds VideoActivity itself
        // from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        Player player = ((StyledPlayerView) video.findViewById(R.id.player_view)).getPlayer();
        // Either outcome ends the wait, so a failing stream cannot hang the test; the next assert
        // tells the two apart.
        TestHost.waitFor("the end of the stream", () -> player.getPlaybackState() == Player.STATE_ENDED || player.getPlayerError() != null);
        assertNull(player.getPlayerError());
        // Expects about 1000 ms, within 100 ms: the stub HLS playlist holds one 1 s segment, so a
        // complete play ends near there.
        assertEquals(1000, player.getCurrentPosition(), 100);

        button(main, "Podcasts").performClick();
        // Each getNextStartedActivity call takes the next recorded intent, so this is the Podcasts
        // intent, not the video one read earlier.
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://radio-station.example/podcasts", intent.getDataString());
        controller.destroy();
    }

    @Test
    public void fullscreenPictureInPictureReleaseAndReturn() {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity video = controller.get();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        ImageButton fullscreen = video.findViewById(R.id.exo_fullscreen);

        fullscreen.performClick();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        // The icon is identified by the resource it was created from: after the switch to portrait
        // the button shows the expand icon, and in landscape the shrink icon.
        assertEquals(R.drawable.ic_fullscreen_expand, shadowOf(fullscreen.getDrawable()).getCreatedFromResId());
        fullscreen.performClick();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        assertEquals(R.drawable.ic_fullscreen_shrink, shadowOf(fullscreen.getDrawable()).getCreatedFromResId());

        video.findViewById(R.id.requestPip).performClick();
        assertTrue(video.isInPictureInPictureMode());

        // The same view reference is checked before and after the restart, so a null here means
        // the activity detached the player on stop.
        controller.pause().stop();
        StyledPlayerView view = video.findViewById(R.id.player_view);
        assertNull(view.getPlayer());
        // coming back to the screen plays the stream again
        controller.start().resume();
        assertTrue(view.getPlayer().getPlayWhenReady());
        assertNotEquals(Player.STATE_IDLE, view.getPlayer().getPlaybackState());
    }
}
