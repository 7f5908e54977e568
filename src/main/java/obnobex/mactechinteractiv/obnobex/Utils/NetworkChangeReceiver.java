/*
 * For each broadcast it receives, it reads the current connectivity through NetworkUtil and posts
 * that on the default EventBus, so subscribers get the state rather than the broadcast.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a NetworkChangeEvent on each connectivity broadcast.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new NetworkChangeEvent(NetworkUtil.getConnectivityStatus(context)));
    }
}
