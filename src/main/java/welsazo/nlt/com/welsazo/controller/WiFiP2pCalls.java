package welsazo.nlt.com.welsazo.controller;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.WiFiP2pListeners.DnsSdTxtRecordListener;
import welsazo.nlt.com.welsazo.service.AsyncWiFiReboot;

import java.util.Collections;

/**
 * The Wi-Fi P2P calls the director and the assistant both make: offering their DNS-SD service and
 * looking for the other's, and taking it all down again.
 */
class WiFiP2pCalls {
    private static final String TAG = "WiFiP2pCalls";

    private WiFiP2pCalls() {
    }

    /** Offers this phone's service under the instance name and asks for the others'. */
    static WifiP2pDnsSdServiceRequest offerService(Context context, WifiP2pManager manager, WifiP2pManager.Channel channel,
                                                   String instanceName, WifiP2pManager.DnsSdServiceResponseListener listener) {
        // The TXT record carries the session key, so phones of this app can recognise each other's
        // service.
        manager.addLocalService(channel, WifiP2pDnsSdServiceInfo.newInstance(instanceName, Core.SERVICE_REG_TYPE,
                Collections.singletonMap(Core.SESSION_KEY, Core.SESSION_KEY_VALUE)), new Listener(context, "add service"));
        // The response listener is set before the request is added, so no answer arrives without a
        // listener.
        manager.setDnsSdResponseListeners(channel, listener, new DnsSdTxtRecordListener());
        WifiP2pDnsSdServiceRequest request = WifiP2pDnsSdServiceRequest.newInstance();
        manager.addServiceRequest(channel, request, new Listener(context, "add service request"));
        return request;
    }

    /** Removes the service, the request and the group. */
    static void cleanUp(Context context, WifiP2pManager manager, WifiP2pManager.Channel channel, WifiP2pDnsSdServiceRequest request) {
        // Manager is null until prepareService has run; there is then nothing to clear.
        if (manager == null) {
            return;
        }
        manager.clearLocalServices(channel, new Listener(context, "clear services"));
        // Request may be null if no service was ever offered.
        if (request != null) {
            manager.removeServiceRequest(channel, request, new Listener(context, "remove service request"));
        }
        // Runs on both sides: the director removes its group and the assistant leaves the one it
        // joined.
        manager.removeGroup(channel, new Listener(context, "remove group"));
    }

    /**
     * Logs each call's result; a call refused as busy restarts Wi-Fi, after which the camera screen
     * prepares the service again.
     */
    static class Listener implements WifiP2pManager.ActionListener {
        private final Context context;
        private final String call;

        Listener(Context context, String call) {
            this.context = context;
            this.call = call;
        }

        @Override
        public void onSuccess() {
            Log.i(TAG, call + " done");
        }

        @Override
        public void onFailure(int reason) {
            Log.e(TAG, call + " failed: " + reason);
            // Every call that fails as busy starts its own Wi-Fi restart. Other failures are only
            // logged.
            if (reason == WifiP2pManager.BUSY) {
                new AsyncWiFiReboot(context).execute();
            }
        }
    }
}
