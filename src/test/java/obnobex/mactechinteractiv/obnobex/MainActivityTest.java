/*
 * Robolectric tests of MainActivity covering the screen title and images, the two station lists,
 * drawer navigation with highlighted entries and swapped pages, the stored theme, back handling,
 * the drawer header and the info page intents. Most tests call start(), which loads the feed
 * through TestHost and builds the activity. tearDown then drives that controller through pause,
 * stop and destroy, so every test must assign controller, including the one that builds its own.
 * Station picks are checked through assertPlays, which reads the service intents left after
 * start() cleared the startup ones.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.radio.rock.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import obnobex.mactechinteractiv.obnobex.Fragments.FragmentFacebook2;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentFacebook3;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentFacebook4;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentInfo;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentMyweb;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentRadio;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentTwitter;
import obnobex.mactechinteractiv.obnobex.Radio_utils.DOMParser;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Utils.AppConst;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base page address; the videos, photos and events entries append a suffix, and drawer entry 2
     * opens the bare address in another app.
     */
    private static final String FB = "https://www.facebook.com/example.station/";
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /**
     * TestHost.mainActivity sets up the device, parses the feed, builds the activity and idles 300
     * ms. Clearing started services afterwards means the next service intent read is the one a
     * station pick causes, not one left over from startup.
     */
    private void start() throws Exception {
        controller = TestHost.mainActivity();
        a = controller.get();
        shadowOf(a.getApplication()).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Needs controller set by the test, whether through start() or directly.
        controller.pause().stop().destroy();
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Checks that the title switched to the station and that the next started service got the
     * start action with the stream address as extra; this relies on start() having emptied the
     * queue.
     */
    private void assertPlays(String name, String url) {
        assertEquals(name, a.getSupportActionBar().getTitle());
        Intent intent = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals("FOREGROUND_SERVICE_START_SERVICE", intent.getAction());
        assertEquals(url, intent.getStringExtra("FOREGROUND_SERVICE_EXTRA_STREAM"));
    }

    /**
     * Walks laid-out children, not adapter items, so only rows that were actually bound count;
     * three rows give "[Rock One, Pop Two, Jazz Three]".
     */
    private String names(RecyclerView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i).findViewById(R.id.radioName)));
        }
        return names.toString();
    }

    private int colorPrimary(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so data holds the final colour int, not a reference to it.
        theme.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void showsFirstStationWithLogoAndBlurredBackground() throws Exception {
        start();
        assertEquals("Rock One", a.getSupportActionBar().getTitle());
        ImageView logo = a.findViewById(R.id.imageView2);
        ImageView background = a.findViewById(R.id.background);
        // The images load off the main thread, so they are polled rather than checked once.
        TestHost.waitFor("images", () -> logo.getDrawable() != null && background.getDrawable() != null);
    }

    @Test
    public void emptyFeedOpensWithTheAppName() throws Exception {
        TestHost.device();
        // A feed address the server does not serve parses to zero items, so the activity must fall
        // back to the app name.
        AppConst.RSS_FEED = new DOMParser().parseXml("https://www.feeds.example/app/missing.xml");
        // Built directly rather than through TestHost.mainActivity, which would replace the empty
        // feed with the full one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        assertEquals(a.getString(R.string.app_name), a.getSupportActionBar().getTitle());
    }

    @Test
    public void bottomSheetListsStationsAtStartAndFromMenuAndPlaysPickedOne() throws Exception {
        start();
        String stations = "[Rock One, Pop Two, Jazz Three]";
        // The station sheet opens by itself during setup, so it is the latest dialog here.
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(stations, names(first.findViewById(R.id.listView_radio)));
        first.dismiss();
        shadowOf(a).clickMenuItem(R.id.radio_list);
        TestHost.idle(100);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The menu must create a fresh sheet, not show the dismissed one again.
        assertNotSame(first, sheet);
        RecyclerView list = sheet.findViewById(R.id.listView_radio);
        assertEquals(stations, names(list));
        // Row 1 is Pop Two, so that station must start playing.
        list.getChildAt(1).performClick();
        assertPlays("Pop Two", "http://icecast.example/pop");
    }

    @Test
    public void drawerEntriesHighlightAndShowTheirPages() throws Exception {
        start();
        RecyclerView drawer = a.findViewById(R.id.recyclerViewDrawer);
        assertEquals(8, drawer.getChildCount());
        // Each row holds a drawer index, the page class it shows and, for web pages, the address
        // its WebView loads. Row {2} has no class because that entry starts an outside view intent
        // instead of swapping the page. Index 0 comes last and returns to the radio page.
        Object[][] pages = {{1, FragmentMyweb.class, Info.WebviewURL},
                {3, FragmentTwitter.class, "https://twitter.com/examplestation"},
                {4, FragmentFacebook2.class, FB + "videos"}, {5, FragmentFacebook3.class, FB + "photos"},
                {6, FragmentFacebook4.class, FB + "events"}, {2}, {7, FragmentInfo.class}, {0, FragmentRadio.class}};
        for (Object[] page : pages) {
            int i = (int) page[0];
            drawer.getChildAt(i).performClick();
            // Only the clicked entry takes the theme's primary colour, the other seven take
            // md_text; this is checked before idling, so the highlight must change at once.
            for (int j = 0; j < 8; j++) {
                TextView item = drawer.getChildAt(j).findViewById(R.id.textViewDrawerItemTitle);
                assertEquals(j == i ? colorPrimary(a.getTheme()) : a.getColor(R.color.md_text), item.getCurrentTextColor());
            }
            // Lets the page transaction commit before it is looked up.
            TestHost.idle(300);
            Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.fragment);
            if (i == 2) {
                Intent view = shadowOf(a).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(Uri.parse(FB), view.getData());
                // The shown page does not change for entry 2, so the page checks are skipped.
                continue;
            }
            assertEquals(page[1], shown.getClass());
            // The player area is visible only on the radio page.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, a.findViewById(R.id.radio1).getVisibility());
            if (page.length > 2) {
                assertEquals(page[2], shadowOf((WebView) shown.getView()).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void themeFromPreferencesSetsColors() throws Exception {
        // Written before start() so the activity reads it while it is created; the assertions
        // below tie value 3 to AppTheme3.
        RuntimeEnvironment.getApplication().getSharedPreferences("VALUES", 0).edit().putInt("THEME", 3).commit();
        start();
        Resources.Theme style = a.getResources().newTheme();
        // A fresh theme with the expected style gives the colour the activity should show.
        style.applyStyle(R.style.AppTheme3, true);
        assertEquals(colorPrimary(style), colorPrimary(a.getTheme()));
        // Forcing AppTheme on top must give a different colour, so the check above cannot pass
        // merely because both styles share one colour.
        style.applyStyle(R.style.AppTheme, true);
        assertNotEquals(colorPrimary(style), colorPrimary(a.getTheme()));
    }

    @Test
    @Config(qualifiers = "+land")
    public void drawerLaysOutEveryEntryInLandscape() throws Exception {
        start();
        RecyclerView drawer = a.findViewById(R.id.recyclerViewDrawer);
        assertEquals(8, drawer.getChildCount());
        drawer.getChildAt(7).performClick();
        TextView info = drawer.getChildAt(7).findViewById(R.id.textViewDrawerItemTitle);
        assertEquals(colorPrimary(a.getTheme()), info.getCurrentTextColor());
        TestHost.idle(300);
        assertEquals(FragmentInfo.class, a.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass());
    }

    @Test
    public void backClosesDrawerElseAsksBeforeExit() throws Exception {
        start();
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        // Opened without animation, so the drawer is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        TestHost.idle(100);
        a.getOnBackPressedDispatcher().onBackPressed();
        TestHost.waitFor("drawer closed", () -> {
            // computeScroll steps the closing animation on each poll so the drawer can reach the
            // closed state.
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        // No dialog yet, so the first back only closed the drawer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vuoi Chiudere L'app ?", shadowOf(exit).getMessage().toString());
        // Declining must dismiss the dialog and leave the activity running.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle(100);
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void listPanelShowsStationsAndPlaysPickedOne() throws Exception {
        start();
        View panel = a.findViewById(R.id.listFrag);
        a.findViewById(R.id.buttonList).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView list = a.findViewById(R.id.listView);
        // getView is called directly, so the row is checked without waiting for layout.
        assertEquals("Jazz Three", text(list.getAdapter().getView(2, null, list).findViewById(R.id.title)));
        // Position 1 picks Pop Two, and the pick also hides the panel.
        list.performItemClick(null, 1, 1);
        assertEquals(View.GONE, panel.getVisibility());
        assertPlays("Pop Two", "http://icecast.example/pop");
        a.findViewById(R.id.buttonList).performClick();
        a.findViewById(R.id.buttonClose).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void drawerHeaderShowsAndSavesFacebookPage() throws Exception {
        start();
        String name = "Example Station", id = "Facebook ID: example.station";
        // The header text comes from a background fetch, so it is polled; the stored values are
        // read only after it arrives.
        TestHost.waitFor("page name", () -> name.equals(text(a.findViewById(R.id.textViewName))));
        assertEquals(id, text(a.findViewById(R.id.textViewUsername)));
        var values = a.getSharedPreferences("VALUES", 0);
        assertTrue(values.getBoolean("DOWNLOAD", false));
        assertEquals(name, values.getString("NAME", null));
        assertEquals(id, values.getString("USERNAME", null));
    }

    @Test
    public void infoPageButtonsStartTheirIntents() throws Exception {
        start();
        // Index 7 shows the same info page as drawer entry 7.
        a.setFragment(7);
        TestHost.idle(100);
        assertEquals(Info.StationName, text(a.findViewById(R.id.textStationName)));
        // Each row holds a button id, the action its intent must carry and the exact data URI.
        Object[][] buttons = {{R.id.buttonEmail, Intent.ACTION_SENDTO, "mailto:" + Info.EmailId},
                {R.id.buttonCall, Intent.ACTION_DIAL, "tel:+39"}, {R.id.buttonRate, Intent.ACTION_VIEW, Info.GooglePlayURL}};
        for (Object[] b : buttons) {
            a.findViewById((int) b[0]).performClick();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(b[1], started.getAction());
            assertEquals(b[2], started.getData().toString());
        }
        a.findViewById(R.id.buttonFeedback).performClick();
        // The feedback intent starts only after background work, so it is polled.
        TestHost.waitFor("chooser", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first attachment must be a logcat file named with digits, such as logcat_123.txt.
        assertTrue(files.get(0).toString().matches("file://.*/logcat_\\d+\\.txt"));
    }
}
