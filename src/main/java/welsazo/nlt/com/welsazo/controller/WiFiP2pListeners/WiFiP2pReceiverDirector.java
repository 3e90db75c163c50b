/*
 * Handles Wi-Fi P2P system broadcasts, mostly by logging, and on connection changes passes group
 * state to the WiFiP2pDirector singleton. It keeps the last two P2P enable states from state
 * broadcasts, so a later connection broadcast can detect a move from disabled to enabled. As group
 * owner it turns each client into a connected service record for the director and socket handler.
 * A device set through setConnectingDevice is reported connected once it appears among the
 * clients. The register and unregister methods track registration, so a second unregister does
 * nothing.
 */
package welsazo.nlt.com.welsazo.controller.WiFiP2pListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.MessageController;
import welsazo.nlt.com.welsazo.controller.MessageUtils.GroupOwnerSocketHandler;
import welsazo.nlt.com.welsazo.controller.WiFiP2pDirector;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;

public class WiFiP2pReceiverDirector extends BroadcastReceiver {

    private static final String TAG = "_BROADCAST";

    private WifiP2pManager manager;

    private WifiP2pManager.Channel channel;

    /**
     * Set by register, cleared by unregister; setRegistered changes it without touching any
     * context.
     */
    private boolean isRegistered;

    /**
     * Latest and previous EXTRA_WIFI_STATE values, both 0 until state broadcasts arrive, so the
     * disabled-to-enabled check matches only after a disabled broadcast is followed by an enabled
     * one.
     */
    private int state = 0;
    private int prevState = 0;

    /**
     * Device awaited as a client of this owner's group; cleared once it is seen there.
     */
    private WifiP2pDevice toConnect;

    public WiFiP2pReceiverDirector(
            WifiP2pManager manager, WifiP2pManager.Channel channel) {
        this.manager = manager;
        this.channel = channel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, action);
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Respond to new connection or disconnections
            if (manager != null) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo wifiInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

                // A broadcast without the group extra has no group to look at.
                if (group == null) return;
                Log.i(TAG, "GCreated: " + group.getNetworkName() + " GOwner: " + group.isGroupOwner() + " clients: ");
                for (WifiP2pDevice device : group.getClientList()) {
                    Log.i(TAG, device.deviceName + " status " + device.status);
                }

                // The state pair changes only on state broadcasts, so this stays true for every
                // empty-named group broadcast until the next state change.
                if (TextUtils.isEmpty(group.getNetworkName()) && state == WifiP2pManager.WIFI_P2P_STATE_ENABLED && prevState == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    WiFiP2pDirector.get().preClearServices();
                }

                // Each client becomes a new CONNECTED service with the assistant instance name.
                // While not recording, the director's connector for it is stopped and the socket
                // handler is told which service is connecting, but only when updateDeviceList
                // returns true. The socket handler must be a GroupOwnerSocketHandler for the cast.
                if (group.getClientList() != null && group.isGroupOwner()) {
                    for (WifiP2pDevice device : group.getClientList()) {
                        WiFiP2pService service = new WiFiP2pService();
                        service.device = device;
                        service.instanceName = Core.SERVICE_INSTANCE_ASSISTANT;
                        service.status = WifiP2pDevice.CONNECTED;
                        if (!Core.recording && WiFiP2pDirector.get().updateDeviceList(service)) {
                            WiFiP2pDirector.get().stopConnector(service);
                            ((GroupOwnerSocketHandler) MessageController.get().getSocketHandler()).setConnectingService(service);
                        }
                    }
                }

                // contains uses WifiP2pDevice.equals, which compares device addresses; clearing
                // toConnect reports the result once per setConnectingDevice call.
                if (toConnect!= null && group.getClientList() != null && group.isGroupOwner() && group.getClientList().contains(toConnect)) {
                    WiFiP2pDirector.get().getConnectionStateCallback().setConnectionResult(GroupOwnerSocketHandler.CONNECTION_PEER_CONNECTED);
                    toConnect = null;
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // Respond to this device's wifi state changing
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            WiFiP2pDirector.get().setThisDevice(device);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            WifiP2pDeviceList deviceList = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            if (deviceList != null) {
                for (WifiP2pDevice device : deviceList.getDeviceList()) {
                    Log.i(TAG, device.deviceName + " status " + device.status);
                }
            } else {
                Log.i(TAG, "deviceList = null");
            }
        } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Shift the old value before reading the new one; a missing extra reads as 0.
            prevState = state;
            state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0);
            Log.i(TAG, "state: " + state);
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            // This local shadows the state field, so discovery broadcasts never change the
            // enable-state pair.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
            Log.w(TAG, "WIFI_P2P_DISCOVERY_CHANGED_ACTION, state " + state);
        }
    }

    public void setConnectingDevice(WifiP2pDevice toConnect) {
        this.toConnect = toConnect;
    }

    /**
     * Returns the sticky intent matching the filter, or null if there is none.
     */
    public Intent register(Context context, IntentFilter intentFilter) {
        isRegistered = true;
        return context.registerReceiver(this, intentFilter);
    }

    /**
     * True only when this call actually unregistered the receiver.
     */
    public boolean unregister(Context context) {
        boolean unregistered = false;
        if (isRegistered) {
            context.unregisterReceiver(this);
            isRegistered = false;
            unregistered = true;
        }
        return unregistered;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }

}
