/*
 * An immutable carrier for one of NetworkUtil's TYPE_ constants, posted by NetworkChangeReceiver.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

/**
 * EventBus event carrying the new NetworkUtil connectivity type.
 */
public class NetworkChangeEvent {
    public final int type;

    public NetworkChangeEvent(int type) {
        this.type = type;
    }
}
