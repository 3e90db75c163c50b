package welsazo.nlt.com.welsazo.controller;

import android.content.Context;

/**
 * The assistant's Wi-Fi P2P side: its service, the director it finds and the socket to it.
 */
public class WiFiP2pAssistant {
    private static WiFiP2pAssistant instance;

    public static WiFiP2pAssistant get() {
        if (instance == null) {
            instance = new WiFiP2pAssistant();
        }
        return instance;
    }

    private WiFiP2pAssistant() {
    }

    public void prepareService(Context context) {
    }

    public void stop() {
    }

    public void cleanUpWiFi() {
    }
}
