/*
 * Plays the HLS stream at Info.StationURL2 full screen with ExoPlayer, forcing landscape, keeping
 * the screen on and hiding the system bars. A button in the player layout enters
 * picture-in-picture. isPipMode stops onPause and onResume from pausing or resuming the player
 * while the window is in that mode. The player is built in onCreate, released in onStop, and
 * rebuilt in onStart when the field is null, so each return to the screen starts a fresh player.
 * The controller's fullscreen button switches the requested orientation and its own icon.
 */
package obnobex.mactechinteractiv.obnobex;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.radio.rock.R;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;

public class VideoActivity extends AppCompatActivity {
    private SimpleExoPlayer player;
    private StyledPlayerView playerView;

    /**
     * Set to true by the PiP button before entering the mode and kept in sync by
     * onPictureInPictureModeChanged.
     */
    private Boolean isPipMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video);
        playerView = findViewById(R.id.player_view);
        // Legacy flags for immersive full screen; hideSystemUi() below applies the same through
        // WindowInsetsControllerCompat.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setUpPlayer();
        addMediaItem(Info.StationURL2);
        setFullScreenListener();

        // Hides the bars again whenever new insets are applied, and still passes the insets to the
        // view's default handling.
        getWindow().getDecorView().setOnApplyWindowInsetsListener(
                (view, insets) -> {
                    WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(
                            getWindow(), playerView);
                    windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
                    return view.onApplyWindowInsets(insets);
                });

        // Hide it once to start with.
        hideSystemUi();

        // The button lives inside the player view's controller layout, so it is looked up through
        // playerView.
        ImageView requestPipButton = playerView.findViewById(R.id.requestPip);
        requestPipButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flag is set before entering PiP because onPause runs during the
                        // transition, and with the flag false it would pause the video.
                        isPipMode = true;
                        minimize();
                    }
                }
        );
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        this.isPipMode = isInPictureInPictureMode;
    }

    /**
     * Uses the player view's on-screen bounds as the source rect hint for the transition animation
     * and a fixed 16:9 aspect ratio. The params are also set on the activity.
     */
    private PictureInPictureParams updatePictureInPictureParams() {
        Rect visibleRect = new Rect();
        playerView.getGlobalVisibleRect(visibleRect);
        PictureInPictureParams pictureInPictureParams = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9))
                .setSourceRectHint(visibleRect)
                .build();
        setPictureInPictureParams(pictureInPictureParams);
        return pictureInPictureParams;
    }

    private void minimize() {
        // Picture-in-picture needs API 26 (O); on older devices the button has no effect on the
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(updatePictureInPictureParams());
        }
    }

    private void hideSystemUi() {
        // Lets content draw behind the system bars so the video fills the whole screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), playerView);
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        // A swipe from the edge shows the bars only temporarily before they hide again.
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void setUpPlayer() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MOVIE)
                .build();
        player = new SimpleExoPlayer.Builder(this)
                .build();
        // The false argument means the player does not manage audio focus itself.
        player.setAudioAttributes(audioAttributes, false);
        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        // Next and previous buttons are hidden because only one media item is ever loaded.
        playerView.setShowPreviousButton(false);
    }

    private void addMediaItem(String url) {
        // The MIME type is set explicitly and an HlsMediaSource is used, so the URL is handled as
        // an HLS playlist whatever its extension.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Radio"));
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(url)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem);
        player.setMediaSource(mediaSource);
        player.prepare();
        // With play-when-ready set after prepare, playback starts as soon as enough is buffered.
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop released the player, so coming back to the screen builds and starts it again.
        if (player == null) {
            setUpPlayer();
            addMediaItem(Info.StationURL2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In PiP the activity is paused but still visible, so play and pause are skipped to keep
        // the video running there.
        if (!isPipMode) {
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().play();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isPipMode) {
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().pause();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is released on stop; onStart builds a new one.
        destroyPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyPlayer();
    }

    /**
     * Safe to call twice, once from onStop and again from onDestroy, because both references are
     * null after the first call. Nulling the field is what makes onStart rebuild the player.
     */
    private void destroyPlayer() {
        if (player != null) {
            player.stop();
            player = null;
        }
        if (playerView.getPlayer() != null) {
            playerView.getPlayer().stop();
            playerView.getPlayer().release();
            playerView.setPlayer(null);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The player view sees key events first, for media keys and controller navigation, and the
        // activity gets only those it does not consume.
        return playerView.dispatchKeyEvent(keyEvent) || super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // A D-pad center press while the controller is hidden or partly shown only brings the
        // controller up and is consumed; every other key takes the default path.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER || playerView.isControllerFullyVisible()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        playerView.showController();
        return true;
    }

    private void setFullScreenListener() {
        // Entering fullscreen mode requests portrait and sets the expand icon; leaving it requests
        // landscape and sets the shrink icon.
        playerView.setControllerOnFullScreenModeChangedListener(isFullScreen -> {
            if (isFullScreen) {
                ImageButton imageButton = playerView.findViewById(R.id.exo_fullscreen);
                imageButton.setImageResource(R.drawable.ic_fullscreen_expand);
                setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
            } else {
                ImageButton imageButton = playerView.findViewById(R.id.exo_fullscreen);
                imageButton.setImageResource(R.drawable.ic_fullscreen_shrink);
                setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
    }
}
