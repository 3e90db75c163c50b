/*
 * A TimerTask that keeps the WiFiP2pService it is given; when a Timer runs it, nothing happens.
 */
package welsazo.nlt.com.welsazo.service;

import welsazo.nlt.com.welsazo.model.WiFiP2pService;

import java.util.TimerTask;

public class ConnectionChecker extends TimerTask {

    WiFiP2pService connectingDevice;

    public ConnectionChecker(WiFiP2pService connectingDevice) {
        this.connectingDevice = connectingDevice;
    }


    @Override
    public void run() {
        // do nothing
    }
}
