/*
 * Turns the device's WiFi radio off and on from a background thread, then tells the rest of the
 * app through the COMM_WIFI_REBOOTED broadcast. doInBackground logs what kind of context it got,
 * switches WiFi off and spins until the state reads disabled. It then switches WiFi on, spins
 * until the state reads enabled, logs the connected SSID and broadcasts. The context is needed
 * only to reach the WiFi system service.
 */
package welsazo.nlt.com.welsazo.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import welsazo.nlt.com.welsazo.activity.CameraActivity;
import welsazo.nlt.com.welsazo.activity.MainActivity;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.enums.Action;

/**
 * Turns WiFi off and on again, then broadcasts COMM_WIFI_REBOOTED.
 *
 */

public class AsyncWiFiReboot extends AsyncTask<Void, Long, Void> {

    private static final String TAG = "_AsyncWiFiReboot";
    private Context context;

    public AsyncWiFiReboot(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {

        if (context instanceof MainActivity) {
            Log.i(TAG, "instance of MainActivity");
        } else if (context instanceof CameraActivity) {
            Log.i(TAG, "instance of CameraActivity");
        } else {
            Log.i(TAG, "instance of some activity");
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Log.i(TAG, "wifi status: " + wm.getWifiState());

        // Newer Android releases refuse setWifiEnabled for apps; a refused switch is not waited
        // for, since the state would never change.
        boolean switched = wm.setWifiEnabled(false);
        Log.i(TAG, "wifi status: " + wm.getWifiState());

        // The loop is entered only when the switch call returned true; it spins on the worker
        // thread without sleeping, so it keeps a CPU core busy until the state changes.
        while (switched && wm.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
            // busy-wait until WiFi is disabled
        }

        Log.i(TAG, "wifi status: " + wm.getWifiState());
        switched = wm.setWifiEnabled(true);

        while (switched && wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            // busy-wait until WiFi is enabled
        }
        Log.i(TAG, "wifi status: " + wm.getWifiState());

        WifiInfo wi = wm.getConnectionInfo();
        Log.i(TAG, "connected network: " + wi.getSSID());

        BroadcastManager.get().sendBroadcast(Action.COMM_WIFI_REBOOTED.name());

        // Posts one progress value, which Android delivers to onProgressUpdate on the UI thread,
        // where nothing is done with it.
        publishProgress(1L);

        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
    }

}
