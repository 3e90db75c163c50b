/*
 * Represents a discovered Wi-Fi Direct peer service instance, with a status code that starts at
 * -1, which matches none of the three constants.
 */
package welsazo.nlt.com.welsazo.model;

import android.net.wifi.p2p.WifiP2pDevice;

public class WiFiP2pService {

    public static final int FOUND = 0;
    public static final int SOCKET_CONNECTED = 1;
    public static final int SYNCRONIZED = 2;
    public WifiP2pDevice device;
    public String instanceName = null;
    public int index = 0;
    public int status = -1;

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof WiFiP2pService) {
            WiFiP2pService item = (WiFiP2pService) o;
            if (device.deviceName.equals(item.device.deviceName) && instanceName.equals(item.instanceName)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
