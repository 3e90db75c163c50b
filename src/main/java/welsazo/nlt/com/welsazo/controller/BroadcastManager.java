package welsazo.nlt.com.welsazo.controller;

import android.content.Intent;

import welsazo.nlt.com.welsazo.WelsaZoApp;

import java.io.Serializable;

/**
 * Sends the app-wide broadcasts named by Action values; extras go under the keys the receivers
 * read: _EXTRA_DATA, or _EXTRA_STRING with _EXTRA_INT. They are sent with, and the app's receivers
 * registered for, the app's own signature permission, so no other app can send or read them.
 */
public class BroadcastManager {
    public static final String PERMISSION = "welsazo.nlt.com.welsazo.permission.APP_BROADCAST";
    private static BroadcastManager instance;

    public static BroadcastManager get() {
        if (instance == null) {
            instance = new BroadcastManager();
        }
        return instance;
    }

    private BroadcastManager() {
    }

    public void sendBroadcast(String action) {
        send(new Intent(action));
    }

    public void sendBroadcastWithString(String action, String data) {
        send(new Intent(action).putExtra("_EXTRA_DATA", data));
    }

    /**
     * Strings, longs and serializables all go under _EXTRA_DATA, so each receiver must know which
     * type its action carries.
     */
    public void sendBroadcastWithLong(String action, long data) {
        send(new Intent(action).putExtra("_EXTRA_DATA", data));
    }

    public void sendBroadcastWithSerializable(String action, Serializable data) {
        send(new Intent(action).putExtra("_EXTRA_DATA", data));
    }

    public void sendBroadcastWithStringAndInt(String action, String string, int code) {
        send(new Intent(action).putExtra("_EXTRA_STRING", string).putExtra("_EXTRA_INT", code));
    }

    private void send(Intent intent) {
        // Goes through the application context, so socket threads can send without an activity.
        // getAppContext is null until the application's onCreate has run.
        WelsaZoApp.getAppContext().sendBroadcast(intent, PERMISSION);
    }
}
