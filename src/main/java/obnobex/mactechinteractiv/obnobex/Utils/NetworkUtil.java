/*
 * Maps the active network to 0, 1 or 2. No active network, or one that is not connected, gives
 * TYPE_NOT_CONNECTED. Wi-Fi gives TYPE_WIFI, and every other connected type gives TYPE_MOBILE.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is offline, on Wi-Fi or on another network.
 */
public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0, TYPE_WIFI = 1, TYPE_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}
