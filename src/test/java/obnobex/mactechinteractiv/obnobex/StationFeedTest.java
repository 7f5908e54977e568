/*
 * Tests DOMParser against feeds served by TestHost's stub server, then MainActivity's refresh,
 * which replaces the listed stations with another feed while the list panel is open.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.radio.rock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import obnobex.mactechinteractiv.obnobex.Radio_utils.DOMParser;
import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSFeed;
import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSItem;

@RunWith(RobolectricTestRunner.class)
public class StationFeedTest {

    @Test
    public void parserReadsEachItemAndGivesAnEmptyFeedOnErrors() throws Exception {
        // Only the server is needed here, not a full device setup.
        TestHost.startStubs();
        RSSFeed feed = new DOMParser().parseXml(TestHost.SPLASH_FEED);
        assertEquals(3, feed.getItemCount());
        RSSItem rock = feed.getItem(0);
        assertEquals("Rock One", rock.getRadioName());
        assertEquals("http://icecast.example/rock", rock.getRadioStreamUrl());
        assertEquals("https://img.example/rock/logo.png", rock.getRadioLogoUrl());
        assertEquals("https://img.example/rock/thumb.png", rock.getRadioThumbnailUrl());
        assertEquals("https://img.example/rock/image.png", rock.getRadioHttpImageUrl());

        // An address that is not served and a body that is not a feed both give an empty feed
        // rather than an exception.
        assertEquals(0, new DOMParser().parseXml("https://www.feeds.example/app/missing.xml").getItemCount());
        assertEquals(0, new DOMParser().parseXml("https://img.example/rock/logo.png").getItemCount());
    }

    @Test
    public void refreshReplacesTheListedStations() throws Exception {
        ActivityController<MainActivity> controller = TestHost.mainActivity();
        MainActivity main = controller.get();
        main.findViewById(R.id.buttonList).performClick();
        ListView list = main.findViewById(R.id.listView);
        main.findViewById(R.id.buttonRefresh).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // With frames paused the list does not lay out again; the loop idles until the progress
        // dialog closes, which is when the new feed is in place.
        ShadowChoreographer.setPaused(true);
        while (progress.isShowing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // the list is dragged as the other feed arrives, before its next layout
        long now = SystemClock.uptimeMillis();
        // A drag arrives while the list still shows the old rows, so touch handling must cope with
        // the replaced data before layout.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 90, 0));
        TestHost.idle(100);

        assertEquals(View.VISIBLE, main.findViewById(R.id.listFrag).getVisibility());
        // Two stations now, where the first feed had three.
        assertEquals(2, list.getAdapter().getCount());
        // a playlist resolves to the stream URL it holds
        assertEquals("http://icecast.example/blues", main.feed.getItem(1).getRadioStreamUrl());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Blues Five", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Classic Four", main.getSupportActionBar().getTitle().toString());
        // The request log proves the refresh fetched the other feed from the server.
        assertTrue(TestHost.stubLog().contains("GET stream-host.example/app/station/android.xml"));
        controller.destroy();
    }
}
