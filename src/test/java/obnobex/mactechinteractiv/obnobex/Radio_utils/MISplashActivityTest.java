/*
 * Covers both outcomes of MISplashActivity: with a network it loads the feed off the main thread,
 * hands it to MainActivity as the serializable "feed" extra, stores it in AppConst.RSS_FEED and
 * finishes; without a network it shows a dialog whose positive button finishes it.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.TestHost;
import obnobex.mactechinteractiv.obnobex.Utils.AppConst;

@RunWith(RobolectricTestRunner.class)
public class MISplashActivityTest {

    @Test
    public void withNetworkLoadsFeedAndOpensMainActivity() throws Exception {
        TestHost.device();
        MISplashActivity splash = Robolectric.buildActivity(MISplashActivity.class).setup().get();
        // The feed loads in the background, so the started activity is polled and only peeked,
        // leaving it for the read below.
        TestHost.waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        RSSFeed feed = (RSSFeed) next.getSerializableExtra("feed");
        assertEquals(3, feed.getItemCount());
        assertEquals("Rock One", feed.getItem(0).getRadioName());
        // the .m3u playlist is resolved to the stream URL it holds
        assertEquals("http://icecast.example/jazz", feed.getItem(2).getRadioStreamUrl());
        // The extra and the global feed must hold equal contents, since MainActivity may read
        // either.
        assertEquals(feed, AppConst.RSS_FEED);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutNetworkShowsDialogAndExitFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info is how ConnectivityManager reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MISplashActivity splash = Robolectric.buildActivity(MISplashActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Unable to reach server"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever work the click posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
