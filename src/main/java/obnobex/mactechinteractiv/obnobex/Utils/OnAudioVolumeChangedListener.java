/*
 * Callback from AudioVolumeObserver with the stream's new volume and its maximum.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

/**
 * Told when the watched stream's volume changes.
 */
public interface OnAudioVolumeChangedListener {
    void onAudioVolumeChanged(int currentVolume, int maxVolume);
}
