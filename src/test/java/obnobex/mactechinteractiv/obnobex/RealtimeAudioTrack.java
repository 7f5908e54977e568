/*
 * Shadow AudioTrack whose head position advances with the looper clock at the sample rate while
 * playing, never beyond the frames the base shadow counts as written.
 */
package obnobex.mactechinteractiv.obnobex;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output for the tests: it plays what it was given at the sample rate, on the
 * looper clock, where Robolectric's own reports every written frame as played at once.
 */
@Implements(AudioTrack.class)
public class RealtimeAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    /**
     * -1 means not yet read; the first read only sets the time base.
     */
    private long lastMs = -1;
    private long played;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (lastMs >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // 20 ms at 44100 Hz adds 20*44100/1000 = 882 frames.
            played += (now - lastMs) * track.getSampleRate() / 1000;
        }
        lastMs = now;
        // Caps at what was written, since the base shadow reports every written frame as already
        // played.
        played = Math.min(played, super.getPlaybackHeadPosition());
        return (int) played;
    }
}
