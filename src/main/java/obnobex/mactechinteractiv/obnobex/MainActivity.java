/*
 * The single screen of a streaming radio player. It loads the station list from a shared feed and
 * lets the user pick a station from an in-layout list or a bottom sheet, then hands the chosen
 * stream URL to RadioManager. Playback, network and artwork changes come back as EventBus events,
 * which switch the play, stop and progress views and restyle the blurred background. listInteger
 * is the shared cursor into feed; start, stopOncall, listRun and the title code all read it
 * through getSafeItem. A phone-state listener and a network receiver pause and later restart
 * playback. A navigation drawer swaps content fragments and remembers the choice in the "VALUES"
 * preferences.
 */
package obnobex.mactechinteractiv.obnobex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.radio.rock.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import obnobex.mactechinteractiv.obnobex.Fragments.FragmentFacebook2;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentFacebook3;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentFacebook4;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentInfo;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentMyweb;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentRadio;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentTwitter;
import obnobex.mactechinteractiv.obnobex.Radio_utils.DOMParser;
import obnobex.mactechinteractiv.obnobex.Radio_utils.ImageLoader;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;
import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSFeed;
import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSItem;
import obnobex.mactechinteractiv.obnobex.RecyclerView.RadioAdapter;
import obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewAdapters.DrawerAdapter;
import obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewClasses.DrawerItem;
import obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewUtils.ItemClickSupport;
import obnobex.mactechinteractiv.obnobex.RecyclerView.onItemClickListener;
import obnobex.mactechinteractiv.obnobex.Utils.AppConst;
import obnobex.mactechinteractiv.obnobex.Utils.AudioVolumeObserver;
import obnobex.mactechinteractiv.obnobex.Utils.JsonParser;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkChangeEvent;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkChangeReceiver;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkUtil;
import obnobex.mactechinteractiv.obnobex.Utils.OnAudioVolumeChangedListener;
import obnobex.mactechinteractiv.obnobex.Utils.PicassoTransform.CircleTransformWhite;
import obnobex.mactechinteractiv.obnobex.radio.RadioManager;

/**
 * Acts as its own click listener for the play, stop, list, close and refresh buttons, and as the
 * volume observer callback, so those views route straight back into methods of this activity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, OnAudioVolumeChangedListener {
    /**
     * Same object as the activity itself; the Blurry call in the artwork event handler takes it as
     * its context.
     */
    final Context context = this;
    FrameLayout statusBar;
    ListView lv;
    /**
     * Adapter for the in-layout station list. It reads the feed field on every call, so a refresh
     * shows up by replacing feed and then calling notifyDataSetChanged.
     */
    CustomListAdapter adapter;
    Toolbar toolbar;
    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    RecyclerView recyclerViewDrawer;
    RecyclerView.Adapter adapterDrawer;
    /**
     * Every assignment points it at the "VALUES" preferences. theme() assigns it first in
     * onCreate, and setFragment writes through it, so setFragment must not run before theme().
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Opened on the file_name preferences; onCreate uses it only to write the "play" key.
     */
    SharedPreferences shared;
    SharedPreferences.Editor edit;
    int theme;
    String name, username;
    TextView textViewName, textViewUsername;
    ImageView imageViewPicture, imageViewCover;
    File file, folder;
    String facebookID;
    String picture, cover;
    /**
     * Read from the "DOWNLOAD" flag. While it is false, each navigationDrawer call starts the
     * profile download task again.
     */
    Boolean downloaded, mGrabAlbumUrl;
    /**
     * Current station list, which may be null or empty; that is why every index into it goes
     * through getSafeItem. It starts as AppConst.RSS_FEED and is replaced only by
     * AsyncLoadXMLFeed.onPostExecute.
     */
    RSSFeed feed;
    Handler uiHandler;
    private ImageView backgroundImageView;
    private ImageView mLargeLogo;
    TextView metaTitle;

    int scrollPositionX = 0;
    int scrollPositionY = -100;

    int scaleFactor = 8;
    int radius = 100;

    /**
     * Index of the selected station in feed. List taps and bottom-sheet taps set it before calling
     * listRun. It is never bounds-checked on assignment, because getSafeItem maps an out-of-range
     * value to the first station.
     */
    int listInteger = 0;

    String metadataString = "";

    //Facebook Strings
    String urlName = "";
    /**
     * These three URLs are rebuilt from the task argument in
     * AsyncTaskFacebookParseJson.doInBackground before any request uses them.
     */
    String urlProfile = "https://graph.facebook.com/" + urlName;
    String urlPicture = "https://graph.facebook.com/" + urlName + "picture?type=large&redirect=false";
    String urlCover = "https://graph.facebook.com/" + urlName + "cover";

    private static final String TAG = "MainActivity";
    private static final String LOG = "Radio App";

    private SeekBar volumeSeekBar = null;
    private AudioManager am = null;

    // preferences file name
    String file_name = "Deegay";

    private AudioVolumeObserver mAudioVolumeObserver;

    RadioManager radioManager;
    private ProgressBar pro_bar;
    public Button play, stop;
    public Button close, refresh;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; a Target held in a
     * local alone could be collected before its background callback fires.
     */
    private Target loadtarget;
    private ProgressDialog pDialog;
    AlertDialog.Builder alt;

    //Telephony States
    private TelephonyManager telephonyManager;
    /**
     * Set by the ringing and off-hook states when the radio was playing. It is cleared once, on
     * the next idle state, when playback is restarted or deferred.
     */
    private boolean wasPlayingBeforePhoneCall = false;
    /**
     * Becomes true in onResume and false in onDestroy. The idle-call handler restarts playback at
     * once only while it is true, and otherwise leaves the restart to onResume.
     */
    private boolean mIsAppActive = false;
    /**
     * A deferred restart: set when a call ends while mIsAppActive is false, and consumed by the
     * next onResume.
     */
    private boolean mNeedResumePlayerAfterCallScreen = false;
    /**
     * Set when the network drops while playerStarted is true. The next connected event restarts
     * playback if the player has been marked stopped by then.
     */
    private boolean mNeedResumePlayerAfterResumeNetwork = false;

    /**
     * Tracks the last playback status: PLAYING sets it, ERROR, IDLE, PAUSED and STOPPED clear it,
     * and LOADING leaves it alone; the call listener also forces it true. It starts true, so a
     * network loss before any status event still records that a resume is needed.
     */
    private boolean playerStarted = true;

    /**
     * Registered for connectivity broadcasts in onCreate and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    // OnClick supporting
    public void onClick(View v) {
        // Play and stop both call start(), which passes the current station to playOrPause. The
        // visible button is switched by the status events, not here. Any exception from a handler
        // is printed and swallowed, so a failing tap does not end the activity.
        try {
            switch (v.getId()) {
                case R.id.play:
                case R.id.stop:
                    start();
                    break;
                case R.id.buttonClose:
                    listClose();
                    break;
                case R.id.buttonRefresh:
                    listRefresh();
                    break;
                case R.id.buttonList:
                    // Shows the list overlay; listClose and listRun hide it again.
                    findViewById(R.id.listFrag).setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Process Network State Changed Event
    @Subscribe
    public void onEvent(NetworkChangeEvent evt) {
        // Example: the connection drops while playing, so the flag is set. Later a
        // PlaybackStatus_ERROR clears playerStarted. When the next connected event arrives, the
        // flag is cleared and start() plays the same station again. If the player is still marked
        // as started on reconnect, nothing happens and the flag stays set.
        if (evt.type == NetworkUtil.TYPE_NOT_CONNECTED && playerStarted) {
            mNeedResumePlayerAfterResumeNetwork = true;
        } else if (evt.type != NetworkUtil.TYPE_NOT_CONNECTED && !playerStarted && mNeedResumePlayerAfterResumeNetwork) {
            mNeedResumePlayerAfterResumeNetwork = false;
            start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered here and registered again in onResume, so volume callbacks reach the seek
        // bar only while the activity is in the foreground.
        if (mAudioVolumeObserver != null) {
            mAudioVolumeObserver.unregister();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation. Coming back to the activity therefore always
        // replaces the content with a new FragmentRadio and stores FRAGMENT as 0.
        setFragment(0); // setting the fragment that is going to be displayed
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsAppActive = true;

        // Consumes the deferred restart that the phone listener leaves when a call ended while the
        // activity was not active.
        if (mNeedResumePlayerAfterCallScreen) {
            Log.d("MainAct", "onResume: mNeedResumePlayerAfterCallScreen => stop()... start()");
            mNeedResumePlayerAfterCallScreen = false;
            start();
        }

        // The observer is created once and reused across pause and resume cycles; only its
        // registration is toggled.
        if (mAudioVolumeObserver == null) {
            mAudioVolumeObserver = new AudioVolumeObserver(this);
        }
        mAudioVolumeObserver.register(AudioManager.STREAM_MUSIC, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is taken over so that an open drawer closes first and otherwise the exit
        // dialog appears. Returning true stops the default back handling from finishing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPressedCustom();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the positive button ends the app. It first unbinds radioManager and sets it to null, so
     * the null check in onDestroy skips a second unbind. It then finishes the task and exits the
     * process. The negative button does nothing beyond the dialog's own dismissal.
     */
    private void showExitConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(Info.StationName)
                .setMessage("Vuoi Chiudere L'app ?")
                .setCancelable(true)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (radioManager != null) {
                            radioManager.unbind();
                            radioManager = null;
                        }
                        finishAndRemoveTask();
                        System.exit(0);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }, 2000);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus and the connectivity receiver are registered before anything else, so status
        // and network events are delivered from the start; onDestroy undoes both.
        EventBus.getDefault().register(this);
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // theme() calls setTheme, which has to come before setContentView for the layout to
        // inflate with the chosen style. It also assigns sharedPreferences, which the setFragment
        // call below needs.
        theme();
        setContentView(R.layout.activity_main);

        feed = AppConst.RSS_FEED;
        // The count is -1 for a missing feed and 0 for an empty one; the stations are logged only
        // when it is positive.
        int safeCount = (feed == null) ? -1 : feed.getItemCount();
        Log.e("RadioApp", "onCreate() is DONE: " + safeCount + " feeds");
        if (safeCount > 0) {
            for (RSSItem item : feed.getRssItems()) {
                Log.d("RadioApp", "... " + item.getRadioName() + ", " + item.getRadioStreamUrl());
            }
        }

        // The list overlay stays hidden until the buttonList tap makes it visible.
        FrameLayout flFragment = findViewById(R.id.listFrag);
        flFragment.setVisibility(View.GONE);

        // A permit-all thread policy removes StrictMode penalties for network and disk calls made
        // on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Binds early; setLatestRadio later checks serviceBound and binds again only if needed.
        radioManager = RadioManager.with(this);
        radioManager.bind();

        // toolbarStatusBar must run before navigationDrawer, which passes toolbar to
        // ActionBarDrawerToggle and calls getSupportActionBar.
        toolbarStatusBar();
        setFragment(0);
        navigationDrawer();

        //volume
        volumeSeekBar = findViewById(R.id.seekBar1);
        metaTitle = findViewById(R.id.songTitle);
        metaTitle.setSelected(true);

        play = findViewById(R.id.play);
        stop = findViewById(R.id.stop);
        play.setOnClickListener(this);
        stop.setOnClickListener(this);

        close = findViewById(R.id.buttonClose);
        refresh = findViewById(R.id.buttonRefresh);
        close.setOnClickListener(this);
        refresh.setOnClickListener(this);
        findViewById(R.id.buttonList).setOnClickListener(this);

        backgroundImageView = findViewById(R.id.background);
        mLargeLogo = findViewById(R.id.imageView2);

        // With no feed or an empty one there is no station logo to show.
        RSSItem logoItem = getSafeItem(listInteger);
        if (logoItem != null) {
            loadBitmap(logoItem.getRadioLogoUrl());
            Picasso.get().load(logoItem.getRadioLogoUrl()).into(mLargeLogo);
        }


        alt = new AlertDialog.Builder(this);

        shared = getSharedPreferences(file_name, MODE_PRIVATE);
        edit = shared.edit();

        // Resets the "play" key in the file_name preferences to 0 on every creation; commit writes
        // it synchronously before execution continues.
        edit.putInt("play", 0);
        edit.commit();

        // loading indicator
        pro_bar = findViewById(R.id.progressBar1);
        // getting instance of AudioManager
        am = (AudioManager) getSystemService(AUDIO_SERVICE);

        // getting Maximum volume
        final int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // setting maximum volume to seekbar
        volumeSeekBar.setMax(maxVol);
        // getting Current volume
        final int curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // setting current volume to seekbar
        volumeSeekBar.setProgress(curVol);

        // setting seekbar listener
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // This fires for programmatic changes too, so when onAudioVolumeChanged moves the
                // bar, the same level is written back to the stream. A flags value of 0 sets no
                // AudioManager flags, so no system volume panel is requested.
                int mVol = seekBar.getProgress();
                // setting volume using setStreamVolume method
                am.setStreamVolume(AudioManager.STREAM_MUSIC, mVol, 0);
            }
        });
        // Created on the main thread, so runnables posted to it, such as the bottom-sheet opener,
        // run on the UI thread.
        uiHandler = new Handler();

        // Starts the UI with the stop button visible and the spinner hidden; the first status
        // event then sets the real state.
        setLatestRadio();

        // Uses the selected station's name as the title, or the app name when there is no usable
        // station.
        updateActionBarTitle();

        //Listview control
        lv = findViewById(R.id.listView);
        lv.setVerticalFadingEdgeEnabled(true);

        adapter = new CustomListAdapter(this);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row selects that feed index. Row positions match feed indices because
                // the adapter builds row i from getSafeItem(i).
                listInteger = position;
                listRun();
            }
        });

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitConfirmDialog();
            }
        });

        // Listen for phone calls once READ_PHONE_STATE is granted
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // On Android 12 and later, call-state listening needs READ_PHONE_STATE first. If it is
        // missing, the request with code 10 is answered in onRequestPermissionsResult, which then
        // starts listening. Below that level the listener is attached unconditionally. In both
        // granted paths the station bottom sheet opens after a 200 ms delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openBottomSheet();
                    }
                }, 200);
            } else {
                //Request permissions if you don't have one:
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 10);
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openBottomSheet();
                }
            }, 200);
        }

        // Check permission for Android 13+ notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The notification permission is requested with code 1. Its answer reaches the non-10
            // branch of onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        // Routes gesture and system back through the same handler as onKeyDown and onBackPressed,
        // so every back path closes the drawer first or asks to exit.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressedCustom();
            }
        });
    }

    /**
     * Returns null when there is no feed, the feed is empty, or getItem throws. An out-of-range
     * index falls back to the first station instead. Example: with 5 stations, index 7 or -1
     * becomes 0 and index 3 stays 3; with 0 stations any index gives null. Callers treat null as
     * nothing to play and return early.
     */
    private RSSItem getSafeItem(int index) {
        if (feed == null) return null;
        int count = feed.getItemCount();
        if (count <= 0) return null;
        int safeIndex = index;
        if (safeIndex < 0 || safeIndex >= count) safeIndex = 0;
        try {
            return feed.getItem(safeIndex);
        } catch (Exception e) {
            return null;
        }
    }

    private void updateActionBarTitle() {
        // Without an action bar there is nothing to title. A missing station, or one with a null
        // or empty name, falls back to the app name string.
        if (getSupportActionBar() == null) return;
        RSSItem item = getSafeItem(listInteger);
        if (item == null || item.getRadioName() == null || item.getRadioName().isEmpty()) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            return;
        }
        getSupportActionBar().setTitle(item.getRadioName());
    }

    /**
     * Applies the selection already stored in listInteger: it updates the title, hides the list
     * overlay and hands the station to start(). An empty feed or a failed lookup only logs and
     * leaves the screen unchanged.
     */
    public void listRun() {
        RSSItem item = getSafeItem(listInteger);
        if (item == null) {
            Log.w("RadioApp", "listRun(): feed empty or invalid index=" + listInteger);
            return;
        }
        String name = item.getRadioName();
        Log.d("RadioApp", "Switch to channel @pos=" + listInteger + " @name=" + name);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(name);
        }
        FrameLayout flFragment = findViewById(R.id.listFrag);
        flFragment.setVisibility(View.GONE);
        start();
    }

    public void listClose() {
        FrameLayout flFragment = findViewById(R.id.listFrag);
        flFragment.setVisibility(View.GONE);

    }

    /**
     * AsyncLoadXMLFeed.onPostExecute dismisses the progress dialog opened here, so the two must
     * stay paired. Each refresh starts a new task and replaces pDialog.
     */
    public void listRefresh() {
        pDialog = new ProgressDialog(MainActivity.this);
        pDialog.setMessage("Refresh Radio List...");
        pDialog.setIndeterminate(false);
        pDialog.show();
        new AsyncLoadXMLFeed().execute();
    }

    /**
     * Decodes the drawable at 1/scaleFactor of its size in each dimension, so with 8 an 800x600
     * image becomes 100x75. It then copies the result into an ARGB_8888 bitmap and passes that
     * copy to MIFastBlur.doBlur with radius.
     */
    private void blur(int blurDrawable, ImageView imageView) {

        // Load a large bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), blurDrawable, options);

        // Create an empty bitmap for the blur output
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Instantiate a canvas
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // blur and set to ImageView
        imageView.setImageBitmap(MIFastBlur.doBlur(outputBitmap, radius, true));
    }

    /**
     * Makes the same ARGB_8888 copy as blur, but of an already decoded bitmap at its full size,
     * then shows the MIFastBlur result in the given view.
     */
    private void blurBackground(Bitmap inputBitmap, ImageView imageView) {

        // Create an empty bitmap for the blur output
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Instantiate a canvas
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(inputBitmap, 0, 0, null);

        // blur and set to ImageView
        imageView.setImageBitmap(MIFastBlur.doBlur(outputBitmap, radius, true));
    }

    /**
     * Each call replaces the previous Target held in loadtarget. Only a successful load reaches
     * handleLoadedBitmap; a failed load leaves the background as it was.
     */
    public void loadBitmap(String url) {

        loadtarget = new Target() {

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            //Bitmap
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                handleLoadedBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }
        };

        Picasso.get().load(url).into(loadtarget);
    }

    public void handleLoadedBitmap(Bitmap bitmap) {

        // The background view receives a blurred copy of the logo, not the logo itself.
        blurBackground(bitmap, backgroundImageView);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate. It unbinds the service and stops call
        // listening under the same permission rule used to start it. It then unregisters the
        // receiver and EventBus.
        super.onDestroy();
        if (radioManager != null) {
            radioManager.unbind();
        }
        mIsAppActive = false;
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        unregisterReceiver(networkChangeReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The radio_list menu item opens the station sheet and also returns the content to the
        // radio fragment.
        if (id == R.id.radio_list) {
            openBottomSheet();
            setFragment(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a dialog pinned to the bottom at full width, holding a RecyclerView of the feed's
     * stations; a missing feed gives an empty list. Picking a station stores its position in
     * listInteger, dismisses the sheet and runs listRun, so the sheet and the in-layout list share
     * one selection path.
     */
    private void openBottomSheet() {
        Log.d(LOG, "openBottomSheet");
        final Dialog mBottomSheetDialog;
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_dialog_sheet, null);
        mBottomSheetDialog = new Dialog(this, R.style.GauBottomDialogSheet);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mBottomSheetDialog.cancel();
            }
        });

        mBottomSheetDialog.show();

        // A fresh empty list stands in for a null feed, so the adapter always gets a non-null
        // list.
        ArrayList<RSSItem> list = (feed != null) ? feed.getRssItems() : new ArrayList<RSSItem>();
        RadioAdapter myAdapter = new RadioAdapter(this, list, new onItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                listInteger = position;
                Log.d("RadioApp", "RadioAdapter: choose channel @pos=" + listInteger);
                mBottomSheetDialog.dismiss();

                listRun();
            }
        });

        RecyclerView myList = sheetView.findViewById(R.id.listView_radio);
        myList.setLayoutManager(new LinearLayoutManager(this));
        myList.setAdapter(myAdapter);
    }

    /**
     * Reads the selected station's stream URL and image URL and hands both to
     * radioManager.playOrPause. The play and stop buttons change only when status events come
     * back. With no usable station it logs and returns without calling the player.
     */
    private void start() {
        RSSItem item = getSafeItem(listInteger);
        if (item == null) {
            Log.w("radio123", "start(): feed empty or invalid index=" + listInteger);
            return;
        }
        String mainurl = item.getRadioStreamUrl();
        String radioImageStr = item.getRadioHttpImageUrl();

        Log.d("radio123", "radioHttpImage = " + radioImageStr);

        radioManager.playOrPause(mainurl, radioImageStr);
    }

    /**
     * Unlike start(), calls playOrPause only while radioManager reports playing. When the ringing
     * and off-hook states both arrive during one call, the player is called only if it is still
     * playing at each of them.
     */
    public void stopOncall() {
        RSSItem item = getSafeItem(listInteger);
        if (item == null) {
            Log.w("radio123", "stopOncall(): feed empty or invalid index=" + listInteger);
            return;
        }
        String mainurl = item.getRadioStreamUrl();
        String radioImageStr = item.getRadioHttpImageUrl();
        if (radioManager.isPlaying()) {
            radioManager.playOrPause(mainurl, radioImageStr);
        }
    }

    //nav drawer press back to exit
    @Override
    public void onBackPressed() {
        handleBackPressedCustom();
    }

    private void handleBackPressedCustom() {
        // A drawer that is open takes priority; the exit dialog appears only when the drawer is
        // closed or not yet created.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            showExitConfirmDialog();
        }
    }

    /**
     * Makes the layout's toolbar the support action bar. The drawer setup and the title updates
     * depend on this having run.
     */
    public void toolbarStatusBar() {
        //toolbar
        statusBar = findViewById(R.id.statusBar);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public void navigationDrawer() {
        //get facebookID
        sharedPreferences = getSharedPreferences("VALUES", MODE_PRIVATE);
        // The stored page id, with a built-in default, is what the profile download task queries.
        facebookID = sharedPreferences.getString("FACEBOOKID", "example.station");

        //drawer layout
        mDrawerLayout = findViewById(R.id.drawerLayout);

        sharedPreferences = getSharedPreferences("VALUES", MODE_PRIVATE);
        downloaded = sharedPreferences.getBoolean("DOWNLOAD", false);

        //drawer scrim size
        View drawerScrimInsets = findViewById(R.id.scrimInsetsFrameLayout);
        ViewGroup.LayoutParams params = drawerScrimInsets.getLayoutParams();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: the drawer width is the screen width minus 56 density-scaled pixels, with
            // the density rounded first. Example: 1080 px wide at density 2.625 rounds to 3,
            // giving 1080 - 168 = 912 px.
            params.width = displaymetrics.widthPixels - (56 * Math.round(displaymetrics.density));
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape: the width is half the screen plus 20 scaled pixels. Example: 1920 px at
            // density 3 gives 1920 + 60 - 960 = 1020 px. In any other orientation the layout width
            // is left unchanged.
            params.width = displaymetrics.widthPixels + (10 * 2 * Math.round(displaymetrics.density)) - (displaymetrics.widthPixels / 2);
        }

        name = sharedPreferences.getString("NAME", "");
        // The stored name and username are shown only when they are non-empty; otherwise the
        // header keeps the layout's own text.
        if (!name.equals("")) {
            textViewName = findViewById(R.id.textViewName);
            textViewName.setText(name);
        }
        username = sharedPreferences.getString("USERNAME", "");
        if (!username.equals("")) {
            textViewUsername = findViewById(R.id.textViewUsername);
            textViewUsername.setText(username);
        }
        // A picture file saved by an earlier download is shown in the header. File.length returns
        // 0 for a missing file, so this one test covers both a missing file and an empty one.
        file = new File(Environment.getExternalStorageDirectory().getPath() + "/ItalyRadio/picture.png");
        if (file.length() != 0) {
            imageViewPicture = findViewById(R.id.imageViewPicture);
            imageViewPicture.setImageDrawable(Drawable.createFromPath(file.toString()));
        }
        file = new File(Environment.getExternalStorageDirectory().getPath() + "/ItalyRadio/cover.png");
        if (file.length() != 0) {
            imageViewCover = findViewById(R.id.imageViewCover);
            imageViewCover.setImageDrawable(Drawable.createFromPath(file.toString()));
        }

        // Only a successful download sets DOWNLOAD, so until then every drawer setup fetches the
        // profile again.
        if (!downloaded) {
            new AsyncTaskFacebookParseJson().execute(facebookID);
        }

        //drawer
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mDrawerToggle.syncState();

        //drawer background statusbar color
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        // colorPrimaryDark is resolved from the theme applied in theme(), so the status bar behind
        // the drawer follows the chosen style.
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        @ColorInt int color = typedValue.data;
        mDrawerLayout.setStatusBarBackgroundColor(color);

        //drawer recyclerview
        final String[] drawerTitles = getResources().getStringArray(R.array.drawer);
        recyclerViewDrawer = findViewById(R.id.recyclerViewDrawer);
        recyclerViewDrawer.setHasFixedSize(true);
        recyclerViewDrawer.setLayoutManager(new LinearLayoutManager(this));
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        // Titles and icons are paired by index, so R.array.drawer and R.array.drawerIcons must
        // list their entries in the same order. The typed array is recycled once its drawables
        // have been read.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.drawerIcons);
        for (int i = 0; i < drawerTitles.length; i++) {
            items.add(new DrawerItem(drawerTitles[i], typedArray.getDrawable(i)));
        }
        typedArray.recycle();
        adapterDrawer = new DrawerAdapter(items);
        recyclerViewDrawer.setAdapter(adapterDrawer);

        //drawer selected fragment color
        final TypedValue typedValue1 = new TypedValue();
        Resources.Theme theme1 = getTheme();
        theme1.resolveAttribute(R.attr.colorPrimary, typedValue1, true);
        final @ColorInt int color1 = typedValue1.data;

        //drawer set selected first run
        recyclerViewDrawer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        for (int i = 0; i < drawerTitles.length; i++) {
                            if (i == sharedPreferences.getInt("FRAGMENT", 0)) {
                                ImageView imageViewDrawerIcon = recyclerViewDrawer.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                                TextView textViewDrawerItemTitle = recyclerViewDrawer.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                                imageViewDrawerIcon.setColorFilter(color1);
                                textViewDrawerItemTitle.setTextColor(color1);

                                RelativeLayout relativeLayoutDrawerItem = recyclerViewDrawer.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                                TypedValue typedValue1 = new TypedValue();
                                Resources.Theme theme = getTheme();
                                theme.resolveAttribute(R.attr.colorPrimary, typedValue1, true);
                                @ColorInt int color = typedValue1.data;
                                // Keeps the primary colour's RGB bits and replaces its alpha with
                                // 0x30. Example: 0xFF3F51B5 becomes 0x303F51B5, about 19% opaque,
                                // a light tint of the same hue behind the selected row.
                                color = (color & 0x00ffffff) | 0x30000000;
                                relativeLayoutDrawerItem.setBackgroundColor(color);

                            } else {
                                ImageView imageViewDrawerIcon = recyclerViewDrawer.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                                TextView textViewDrawerItemTitle = recyclerViewDrawer.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                                imageViewDrawerIcon.setColorFilter(getResources().getColor(R.color.md_text));
                                textViewDrawerItemTitle.setTextColor(getResources().getColor(R.color.md_text));

                                RelativeLayout relativeLayoutDrawerItem = recyclerViewDrawer.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                                relativeLayoutDrawerItem.setBackgroundColor(getResources().getColor(R.color.md_white_1000));
                            }
                        }
                        recyclerViewDrawer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
        );

        //drawer selected fragment listener
        ItemClickSupport.addTo(recyclerViewDrawer).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View v, final int position, long id) {
                for (int i = 0; i < drawerTitles.length; i++) {
                    if (i == position) {
                        ImageView imageViewDrawerIcon = recyclerViewDrawer.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                        TextView textViewDrawerItemTitle = recyclerViewDrawer.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                        imageViewDrawerIcon.setColorFilter(color1);
                        textViewDrawerItemTitle.setTextColor(color1);

                        RelativeLayout relativeLayoutDrawerItem = recyclerViewDrawer.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                        TypedValue typedValue = new TypedValue();
                        Resources.Theme theme = getTheme();
                        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
                        @ColorInt int color = typedValue.data;
                        color = (color & 0x00ffffff) | 0x30000000;
                        relativeLayoutDrawerItem.setBackgroundColor(color);

                    } else {
                        ImageView imageViewDrawerIcon = recyclerViewDrawer.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                        TextView textViewDrawerItemTitle = recyclerViewDrawer.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                        imageViewDrawerIcon.setColorFilter(getResources().getColor(R.color.md_text));
                        textViewDrawerItemTitle.setTextColor(getResources().getColor(R.color.md_text));

                        RelativeLayout relativeLayoutDrawerItem = recyclerViewDrawer.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                        relativeLayoutDrawerItem.setBackgroundColor(getResources().getColor(R.color.md_white_1000));
                    }
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setFragment(position);
                    }
                }, 250);
                mDrawerLayout.closeDrawers();
            }
        });
    }

    //get theme from shared preferences
    public void theme() {
        // Reads THEME with 0 as the default and applies it; this is also where sharedPreferences
        // is first assigned in onCreate.
        sharedPreferences = getSharedPreferences("VALUES", MODE_PRIVATE);
        theme = sharedPreferences.getInt("THEME", 0);

        settingTheme(theme);
    }

    //set theme
    public void settingTheme(int theme) {
        // 0, 1 and any value outside 0–10 all select AppTheme, while 2 to 10 select the style with
        // the matching number. It must run before setContentView to affect the inflated layout.
        switch (theme) {
            case 0:
            default:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppTheme);
                break;
            case 2:
                setTheme(R.style.AppTheme2);
                break;
            case 3:
                setTheme(R.style.AppTheme3);
                break;
            case 4:
                setTheme(R.style.AppTheme4);
                break;
            case 5:
                setTheme(R.style.AppTheme5);
                break;
            case 6:
                setTheme(R.style.AppTheme6);
                break;
            case 7:
                setTheme(R.style.AppTheme7);
                break;
            case 8:
                setTheme(R.style.AppTheme8);
                break;
            case 9:
                setTheme(R.style.AppTheme9);
                break;
            case 10:
                setTheme(R.style.AppTheme10);
                break;
        }
    }

    //get facebook name and username async task
    public class AsyncTaskFacebookParseJson extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
        }

        /**
         * Runs off the main thread. It rebuilds the three graph URLs from the page id, reads each
         * one as JSON, and stores the name, the prefixed username, the picture URL and the cover
         * URL in activity fields for onPostExecute. The cover URL is returned as the success
         * marker. Any IO or JSON error prints the trace and returns null; fields assigned before
         * the failing call keep their new values but are not shown.
         */
        @Override
        protected String doInBackground(String... strings) {

            urlName = strings[0];
            urlProfile = "https://graph.facebook.com/" + urlName;
            urlPicture = "https://graph.facebook.com/" + urlName + "/picture?type=large&redirect=false";
            urlCover = "https://graph.facebook.com/" + urlName + "/?fields=cover";

            try {
                JSONObject jsonProfile = JsonParser.readJsonFromUrl(urlProfile);
                JSONObject jsonPicture = JsonParser.readJsonFromUrl(urlPicture);
                JSONObject jsonCover = JsonParser.readJsonFromUrl(urlCover);

                // A missing key in any response throws JSONException, which the catch below turns
                // into a null result.
                name = jsonProfile.getString("name");
                username = "Facebook ID: " + jsonProfile.getString("username");
                picture = jsonPicture.getJSONObject("data").getString("url");
                cover = jsonCover.getJSONObject("cover").getString("source");
                return cover;

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        //after executing the code in the thread
        @Override
        protected void onPostExecute(String result) {
            // The page was not read: nothing is shown or saved, and the next start asks again.
            if (result == null) {
                return;
            }
            // Shows the fetched text and persists NAME and USERNAME so that navigationDrawer can
            // show them on later starts without a download.
            textViewName = findViewById(R.id.textViewName);
            textViewName.setText(name);
            textViewUsername = findViewById(R.id.textViewUsername);
            textViewUsername.setText(username);
            imageViewPicture = findViewById(R.id.imageViewPicture);
            imageViewCover = findViewById(R.id.imageViewCover);

            sharedPreferences = getSharedPreferences("VALUES", MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putString("NAME", name);
            editor.putString("USERNAME", username);
            editor.apply();

            // The folder is created before the picture and cover loads start writing into it.
            folder = new File(Environment.getExternalStorageDirectory() + "/ItalyRadio");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // On a successful load, each target compresses the bitmap to PNG on a new thread,
            // writing picture.png or cover.png; navigationDrawer reads these files on later
            // starts. A failed load saves nothing.
            Target loadtarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                //Bitmap
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            file = new File(Environment.getExternalStorageDirectory().getPath() + "/ItalyRadio/picture.png");
                            try {
                                file.createNewFile();
                                FileOutputStream ostream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                                ostream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    Toast.makeText(MainActivity.this, "Creating Picture", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }
            };
            final Target loadcover = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                //Bitmap
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/ItalyRadio/cover.png");
                            try {
                                file.createNewFile();
                                FileOutputStream ostream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                                ostream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }
            };
            // Each image is loaded twice: once through the saving target and once straight into
            // the header view. The picture uses the white circle transform both times; the cover
            // has no transform.
            Picasso.get().load(picture).transform(new CircleTransformWhite()).into(loadtarget);
            Picasso.get().load(cover).into(loadcover);

            // The tags hold strong references to the two local targets. Picasso keeps Targets only
            // weakly, so without the tags they could be collected before the files are saved.
            imageViewPicture.setTag(loadtarget);
            imageViewCover.setTag(loadcover);

            // Using the view's current drawable as the placeholder keeps any earlier saved image
            // on screen until the new one arrives.
            Picasso.get().
                    load(picture).
                    placeholder(imageViewPicture.getDrawable()).
                    transform(new CircleTransformWhite()).
                    into(imageViewPicture);
            Picasso.get().
                    load(cover).
                    placeholder(imageViewCover.getDrawable()).
                    into(imageViewCover);

            // DOWNLOAD is set as soon as the parse has succeeded. The image saves run
            // asynchronously, so the flag can be written before the PNG files exist.
            sharedPreferences = getSharedPreferences("VALUES", MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putBoolean("DOWNLOAD", true);
            editor.apply();
        }
    }

    /**
     * Maps drawer positions 0–7 to content. Position 0 shows the radio fragment and the radio1
     * panel. Positions 1 and 3–7 show other fragments and hide radio1. Position 2 opens a page
     * through a VIEW intent without changing the fragment. Each case first stores its position as
     * FRAGMENT so the drawer highlight matches on the next layout, and any other position throws
     * IllegalStateException.
     */
    public void setFragment(int position) {
        switch (position) {
            case 0:
                sharedPreferences.edit().putInt("FRAGMENT", 0).apply();
                FragmentManager fragmentManagerRadio = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionRadio = fragmentManagerRadio.beginTransaction();
                FragmentRadio fragmentRadio = new FragmentRadio();
                fragmentTransactionRadio.replace(R.id.fragment, fragmentRadio);
                fragmentTransactionRadio.commit();
                FrameLayout flFragment = findViewById(R.id.radio1);
                flFragment.setVisibility(View.VISIBLE);
                break;
            case 1:
                sharedPreferences.edit().putInt("FRAGMENT", 1).apply();
                FragmentManager fragmentManagerMyweb = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionMyweb = fragmentManagerMyweb.beginTransaction();
                FragmentMyweb fragmentMyweb = new FragmentMyweb();
                fragmentTransactionMyweb.replace(R.id.fragment, fragmentMyweb);
                fragmentTransactionMyweb.commit();
                FrameLayout flFragment1 = findViewById(R.id.radio1);
                flFragment1.setVisibility(View.GONE);
                break;
            case 2:
                sharedPreferences.edit().putInt("FRAGMENT", 2).apply();
                Uri uriFb = Uri.parse("https://www.facebook.com/example.station/");
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, uriFb);
                startActivity(facebookIntent);
                break;
            case 3:
                sharedPreferences.edit().putInt("FRAGMENT", 3).apply();
                FragmentManager fragmentManagerTwitter = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionTwitter = fragmentManagerTwitter.beginTransaction();
                FragmentTwitter fragmentTwitter = new FragmentTwitter();
                fragmentTransactionTwitter.replace(R.id.fragment, fragmentTwitter);
                fragmentTransactionTwitter.commit();
                FrameLayout flFragment2 = findViewById(R.id.radio1);
                flFragment2.setVisibility(View.GONE);
                break;
            case 4:
                // Case 4 unbinds and rebinds radioManager before showing its fragment, the same
                // rebind that WA does before opening VideoActivity.
                radioManager.unbind();
                radioManager.bind();
                sharedPreferences.edit().putInt("FRAGMENT", 4).apply();
                FragmentManager fragmentManagerFacebook2 = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionFacebook2 = fragmentManagerFacebook2.beginTransaction();
                FragmentFacebook2 fragmentFacebook2 = new FragmentFacebook2();
                fragmentTransactionFacebook2.replace(R.id.fragment, fragmentFacebook2);
                fragmentTransactionFacebook2.commit();
                FrameLayout flFragment3 = findViewById(R.id.radio1);
                flFragment3.setVisibility(View.GONE);
                break;
            case 5:
                sharedPreferences.edit().putInt("FRAGMENT", 5).apply();
                FragmentManager fragmentManagerFacebook3 = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionFacebook3 = fragmentManagerFacebook3.beginTransaction();
                FragmentFacebook3 fragmentFacebook3 = new FragmentFacebook3();
                fragmentTransactionFacebook3.replace(R.id.fragment, fragmentFacebook3);
                fragmentTransactionFacebook3.commit();
                FrameLayout flFragment4 = findViewById(R.id.radio1);
                flFragment4.setVisibility(View.GONE);
                break;
            case 6:
                sharedPreferences.edit().putInt("FRAGMENT", 6).apply();
                FragmentManager fragmentManagerFacebook4 = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionFacebook4 = fragmentManagerFacebook4.beginTransaction();
                FragmentFacebook4 fragmentFacebook4 = new FragmentFacebook4();
                fragmentTransactionFacebook4.replace(R.id.fragment, fragmentFacebook4);
                fragmentTransactionFacebook4.commit();
                FrameLayout flFragment5 = findViewById(R.id.radio1);
                flFragment5.setVisibility(View.GONE);
                break;
            case 7:
                sharedPreferences.edit().putInt("FRAGMENT", 7).apply();
                FragmentManager fragmentManagerInfo = getSupportFragmentManager();
                FragmentTransaction fragmentTransactionInfo = fragmentManagerInfo.beginTransaction();
                FragmentInfo fragmentInfo = new FragmentInfo();
                fragmentTransactionInfo.replace(R.id.fragment, fragmentInfo);
                fragmentTransactionInfo.commit();
                FrameLayout flFragment6 = findViewById(R.id.radio1);
                flFragment6.setVisibility(View.GONE);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + position);
        }
    }

    /**
     * The row count follows feed directly and is 0 when feed is null, so the list needs
     * notifyDataSetChanged after feed is replaced. getItem and getItemId both return the position
     * itself. Rows look their station up through getSafeItem.
     */
    class CustomListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        public ImageLoader imageLoader;

        public CustomListAdapter(MainActivity mainActivity) {
            layoutInflater = (LayoutInflater) mainActivity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            imageLoader = new ImageLoader(mainActivity.getApplicationContext());
        }

        @Override
        public int getCount() {
            return (feed != null) ? feed.getItemCount() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {

            // A recycled row view is reused as is; only a missing one is inflated, with no parent
            // attached.
            if (view == null)
                view = layoutInflater.inflate(R.layout.list_item, null);

            ImageView thumb = view.findViewById(R.id.thumb);
            // The name view is looked up by an id from the androidx.media R class, so list_item
            // must contain a view with that id.
            TextView radioName = view.findViewById(androidx.media.R.id.title);

            RSSItem item = getSafeItem(position);
            if (item != null) {
                String imgurl = item.getRadioThumbnailUrl();
                imageLoader.DisplayImage(imgurl, thumb);
                radioName.setText(item.getRadioName());
            } else {
                // Clearing the text keeps a recycled row from showing the previous station's name
                // when no station is found.
                radioName.setText("");
            }

            return view;
        }
    }

    /**
     * The max is set before the progress because SeekBar clamps progress to its current max; in
     * the other order, a level above the old max would be cut short.
     */
    @Override
    public void onAudioVolumeChanged(int currentVolume, int maxVolume) {
        // Update UI components with audio volume data

        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
    }

    public void WA(View view) {
        // Unbinds and rebinds radioManager before opening VideoActivity.
        radioManager.unbind();
        radioManager.bind();
        Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
        startActivity(intent);
    }

    public void WA2(View view) {
        // Opens the podcast page with a VIEW intent, handing it to whatever app handles the link.
        Uri uriPodcastBayRadio = Uri.parse("https://radio-station.example/podcasts");
        Intent podcastBayRadioIntent = new Intent(Intent.ACTION_VIEW, uriPodcastBayRadio);
        startActivity(podcastBayRadioIntent);
    }


    //Interface updates etc..
    private void setLatestRadio() {
        // Latest radio
        if (radioManager == null) {
            // Makes sure a bound RadioManager exists even when none is set, then shows the stop
            // button with the spinner hidden until the status events take over.
            radioManager = RadioManager.with(this);
        }
        if (!radioManager.serviceBound) {
            radioManager.bind();
        }
        play.setVisibility(View.INVISIBLE);
        stop.setVisibility(View.VISIBLE);
        pro_bar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls return the newest one rather than
        // the one that created the activity.
        setIntent(intent);
    }

    @Subscribe
    public void onEvent(String status) {
        // Status strings map to the three views. Loading shows only the progress bar, playing
        // shows stop, and idle, paused or stopped show play. An error only clears playerStarted
        // and shows a toast, leaving the views as they were. Unknown strings are ignored. The
        // changes to playerStarted here drive the network resume logic.
        switch (status) {
            case "PlaybackStatus_ERROR":
                playerStarted = false;
                Toast.makeText(this, R.string.status_error, Toast.LENGTH_SHORT).show();
                break;
            case "PlaybackStatus_IDLE":
            case "PlaybackStatus_PAUSED":
            case "PlaybackStatus_STOPPED":
                playerStarted = false;
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);
                pro_bar.setVisibility(View.INVISIBLE);
                break;
            case "PlaybackStatus_LOADING":
                play.setVisibility(View.INVISIBLE);
                stop.setVisibility(View.INVISIBLE);
                pro_bar.setVisibility(View.VISIBLE);
                break;
            case "PlaybackStatus_PLAYING":
                playerStarted = true;
                play.setVisibility(View.INVISIBLE);
                stop.setVisibility(View.VISIBLE);
                pro_bar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 10 is the phone-state request from onCreate. An empty result, which means the
        // request was cancelled, or a denial leaves call listening off; a grant starts it. Any
        // other code, such as the notification request 1, opens the bottom sheet after 200 ms when
        // playerStarted is true.
        if (requestCode == 10) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // now, you have permission go ahead
                if (telephonyManager != null) {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }

            }
            return;

        }
        if (playerStarted) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openBottomSheet();
                }
            }, 200);
        }
    }

    /**
     * Ringing and off-hook both OR the current playing state into wasPlayingBeforePhoneCall before
     * calling stopOncall. Example: ringing while playing sets the flag. Answering gives off-hook,
     * where the check runs after the earlier stopOncall, and OR keeps the flag true. Idle then
     * clears the flag once and calls start() right away if the activity is active, or leaves the
     * restart to onResume.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d("MainAct", "onCallStateChanged() @mIsAppActive=" + mIsAppActive + " @mNeedResumePlayerAfterCallScreen=" + mNeedResumePlayerAfterCallScreen);
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call:
                {
                    mNeedResumePlayerAfterCallScreen = false;
                    playerStarted = true;
                    wasPlayingBeforePhoneCall |= radioManager.isPlaying();
                }
                Log.d("MainAct", "onCallStateChanged(CALL_STATE_RINGING) @playerStarted=" + playerStarted + " @wasPlayingBeforePhoneCall=" + wasPlayingBeforePhoneCall);

                // pause or Mute the music
                Log.d("MainAct", "... stopOncall()");
                stopOncall();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold
                {
                    mNeedResumePlayerAfterCallScreen = false;
                    playerStarted = true;
                    wasPlayingBeforePhoneCall |= radioManager.isPlaying();
                }
                Log.d("MainAct", "onCallStateChanged(CALL_STATE_OFFHOOK) @playerStarted=" + playerStarted + " @wasPlayingBeforePhoneCall=" + wasPlayingBeforePhoneCall);

                // pause or Mute the music
                Log.d("MainAct", "... stopOncall()");
                stopOncall();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                Log.d("MainAct", "onCallStateChanged(CALL_STATE_IDLE) @playerStarted=" + playerStarted + " @wasPlayingBeforePhoneCall=" + wasPlayingBeforePhoneCall);

                //Not in call: Play music
                if (wasPlayingBeforePhoneCall) {
                    wasPlayingBeforePhoneCall = false;
                    if (mIsAppActive) {
                        mNeedResumePlayerAfterCallScreen = false;
                        Log.d("MainAct", "... stop()... start()");
                        start();
                    } else {
                        mNeedResumePlayerAfterCallScreen = true;
                    }
                }
            } else {
                // Any other state is only logged.
                Log.d("MainAct", "onCallStateChanged(" + state + ") @playerStarted=" + playerStarted + " @wasPlayingBeforePhoneCall=" + wasPlayingBeforePhoneCall);
            }
            // The superclass call comes last, after this activity's pause and resume handling.
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Delivered on the main thread. It sets the title text and the large logo from the pair, and
     * puts a radius-200 Blurry copy of the same artwork into the background. Each view is
     * null-checked before it is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Pair<String, Bitmap> result) {
        if (metaTitle != null) {
            metaTitle.setText(result.first);
        }
        if (mLargeLogo != null) {
            mLargeLogo.setImageBitmap(result.second);
        }
        if (backgroundImageView != null) {
            Blurry.with(context)
                    .radius(200)
                    .from(result.second)
                    .into(backgroundImageView);
        }
    }

    private class AsyncLoadXMLFeed extends AsyncTask<Void, Void, Void> {
        // Read in the background and shown in onPostExecute, so the list's feed never changes
        // between its layouts.
        private RSSFeed loaded;

        @Override
        protected Void doInBackground(Void... voids) {
            DOMParser parser = new DOMParser();
            loaded = parser.parseXml("http://stream-host.example/app/station/android.xml");

            ArrayList<RSSItem> feeds = loaded.getRssItems();
            if (feeds != null && feeds.size() > 0) {
                OkHttpClient client = new OkHttpClient();
                // Stream URLs that end in .m3u are replaced by an entry read from the playlist
                // they point to; other URLs are kept. A non-success response or an IOException
                // leaves the .m3u URL in place.
                for (int index = 0; index < feeds.size(); index++) {
                    String channelUrl = feeds.get(index).getRadioStreamUrl();
                    if (channelUrl.endsWith(".m3u")) {
                        Request request = new Request.Builder()
                                .url(channelUrl)
                                .build();
                        try {
                            Response response = client.newCall(request).execute();
                            // Example: a body of "#EXTM3U", then "#EXTINF:-1,Name", then a stream
                            // line loses both # lines to the regex. Trimming drops the blank lines
                            // left at the start, and splitting on whitespace keeps only the stream
                            // line.
                            if (response.isSuccessful()) {
                                // The stream URL: the playlist's first line that is not blank or a "#" header or comment.
                                String responseData = response.body().string().replaceAll("(?m)^\\s*#.*$", "").trim().split("\\s+")[0];
                                feeds.get(index).setRadioStreamUrl(responseData);
                            }
                            // A response is closed whether or not it succeeded; an IOException
                            // from execute skips this line.
                            response.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The resolved list is also handed to RSSFeedUtils from the background thread, before
            // feed itself is replaced.
            RSSFeedUtils.getInstance().setRssFeedArrayList(feeds);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            feed = loaded;
            int safeCount = (feed == null) ? -1 : feed.getItemCount();
            Log.e("RadioApp", "AsyncLoadXMLFeed is DONE: " + safeCount + " feeds");
            if (safeCount > 0) {
                for (RSSItem item : feed.getRssItems()) {
                    Log.d("RadioApp", "... " + item.getRadioName() + ", " + item.getRadioStreamUrl());
                }
            }
            // The title and the list are refreshed from the new feed, then the dialog from
            // listRefresh is closed. listInteger is kept, so if the new list is shorter,
            // getSafeItem falls back to the first station.
            updateActionBarTitle();
            adapter.notifyDataSetChanged();
            pDialog.dismiss();
        }
    }
}
