/*
 * Receives the Wi-Fi P2P framework's notice that the channel was lost and only logs it; nothing
 * reconnects here.
 */
package welsazo.nlt.com.welsazo.controller.WiFiP2pListeners;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public class ChannelListener implements WifiP2pManager.ChannelListener {

    public static final String TAG = "_ChannelListener";

    @Override
    public void onChannelDisconnected() {
        Log.i(TAG, "Channel disconnected");
    }
}
