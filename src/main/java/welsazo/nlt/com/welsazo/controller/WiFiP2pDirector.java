package welsazo.nlt.com.welsazo.controller;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import welsazo.nlt.com.welsazo.interfaces.ConnectionStateCallback;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;

import java.util.ArrayList;

/**
 * The director's Wi-Fi P2P side: its group and service, and the assistants found and invited.
 */
public class WiFiP2pDirector {
    private static WiFiP2pDirector instance;
    private final ArrayList<WiFiP2pService> devices = new ArrayList<>();
    private ConnectionStateCallback connectionStateCallback;

    public static WiFiP2pDirector get() {
        if (instance == null) {
            instance = new WiFiP2pDirector();
        }
        return instance;
    }

    private WiFiP2pDirector() {
    }

    public void prepareService(Context context) {
    }

    public ArrayList<WiFiP2pService> getDevices() {
        return devices;
    }

    public int getDeviceCount() {
        return MessageController.get().getDevicesConnectd();
    }

    public void connect(WiFiP2pService service) {
    }

    public void stopConnector(WiFiP2pService service) {
    }

    public boolean updateDeviceList(WiFiP2pService service) {
        return false;
    }

    public void discoverPeers() {
    }

    public void discoverPeers_samsung() {
    }

    public WifiP2pDevice getThisDevice() {
        return Core.thisDevice;
    }

    public void setThisDevice(WifiP2pDevice device) {
        Core.thisDevice = device;
    }

    public void preClearServices() {
    }

    public void setConnectionStateCallback(ConnectionStateCallback callback) {
        connectionStateCallback = callback;
    }

    public ConnectionStateCallback getConnectionStateCallback() {
        return connectionStateCallback;
    }

    public void pauseDiscovering() {
    }

    public void onPause() {
    }

    public void stop() {
    }

    public void cleanUpWiFi() {
    }
}
