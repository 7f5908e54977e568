package obnobex.mactechinteractiv.obnobex;

import android.app.NotificationChannel;
import android.app.PictureInPictureParams;

/**
 * Thin wrappers around framework calls that need newer API levels.
 */
public final class SdkHelper {

    private SdkHelper() {
    }

    public static void noOp() {
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void setPictureInPictureParams(VideoActivity activity, PictureInPictureParams params) {
        activity.setPictureInPictureParams(params);
    }

    public static boolean enterPictureInPictureMode(VideoActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
