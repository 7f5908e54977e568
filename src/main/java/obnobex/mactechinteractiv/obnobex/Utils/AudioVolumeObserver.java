/*
 * Reports volume changes of one audio stream by watching the system settings provider. register
 * builds a ContentObserver on the main looper that rereads the stream's volume on each change and
 * calls the listener only when the volume differs. unregister detaches the observer and clears it.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches system settings and reports volume changes of one audio stream.
 */
public class AudioVolumeObserver {
    private final Context mContext;
    private final AudioManager mAudioManager;
    private ContentObserver mObserver;

    public AudioVolumeObserver(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Call unregister before registering again: mObserver holds only the latest observer.
     */
    public void register(final int audioStreamType, final OnAudioVolumeChangedListener listener) {
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            // Seeded with the volume at register time, so only a real change is reported
            // afterwards.
            private int mLastVolume = mAudioManager.getStreamVolume(audioStreamType);

            @Override
            public void onChange(boolean selfChange) {
                int volume = mAudioManager.getStreamVolume(audioStreamType);
                // Unrelated settings changes also arrive here, and the comparison drops them; for
                // example, going from 5 to 3 reports (3, max), and another change while still at 3
                // reports nothing.
                if (volume != mLastVolume) {
                    mLastVolume = volume;
                    listener.onAudioVolumeChanged(volume, mAudioManager.getStreamMaxVolume(audioStreamType));
                }
            }
        };
        // Passing true also watches the URIs below the settings table.
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mObserver);
    }

    public void unregister() {
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
}
