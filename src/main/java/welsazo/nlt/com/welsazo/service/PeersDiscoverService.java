/*
 * Runs a background service that repeatedly asks WiFiP2pDirector to discover Wi-Fi Direct peers
 * while discovery is switched on. Control requests (START, PAUSE, STOP_SERVICE) arrive as messages
 * on a HandlerThread, either from onStartCommand or through the static setDiscoverStatus, and the
 * ServiceHandler applies them to two flags guarded by its own monitor. The same ServiceHandler
 * object is also the Runnable of a separate thread that reads those flags, calls discovery and
 * then sleeps for a random interval. That thread waits on the monitor while paused and exits once
 * stopping is set.
 */
package welsazo.nlt.com.welsazo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.WiFiP2pDirector;

import java.util.Random;

public class PeersDiscoverService extends Service {
    private static final String TAG = "PeersDiscoverService";
    /**
     * Pause before the next discovery round, in ms. It is static and mutable, so the first round
     * waits 6000 ms and every later round overwrites it with a new random value that all instances
     * share.
     */
    public static int DISCOVER_TIME_OUT = 6000;
    public static final double DISCOVER_TO_INCREMENTOR = 1.3;
    public static final int START = 1025;
    public static final int PAUSE = 1026;
    public static final int STOP_SERVICE = 1027;

    /**
     * Set in onCreate and cleared in onDestroy; setDiscoverStatus does nothing while it is null.
     */
    private static PeersDiscoverService instance;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private Thread peerDiscover;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The discovery thread is created once per onCreate, so only the first start request
        // starts it and later requests just send START again.
        if(!peerDiscover.isAlive()){
            peerDiscover.start();
        }
        // For each start request, tell the handler to (re)start discovering
        Message msg = mServiceHandler.obtainMessage();
        msg.what = START;
        mServiceHandler.sendMessage(msg);

        // If we get killed, after returning from here, don't restart
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Create and start a background HandlerThread
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();
        // Get the HandlerThread's Looper and use it
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        Log.i("SOCKET", "Service on create");
        // the handler also runs the discovery loop on its own thread
        peerDiscover = new Thread(mServiceHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop the discovery loop
        Message msg = mServiceHandler.obtainMessage();
        msg.what = STOP_SERVICE;
        mServiceHandler.sendMessage(msg);
        // The background looper ends once that stop message is handled.
        mServiceLooper.quitSafely();
        Log.i("SOCKET", "Service on destroy");
        instance = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * STOP_SERVICE is not queued here: stopSelf leads to onDestroy, which sends STOP_SERVICE
     * itself, while START and PAUSE are posted to the handler thread.
     */
    public void internalSetDiscoverStatus(int status) {

        //obtain and send a message here
        if (status == STOP_SERVICE) {
            stopSelf();
        } else {
            Message msg = mServiceHandler.obtainMessage();
            msg.what = status;
            mServiceHandler.sendMessage(msg);
        }
    }

    /**
     * Static entry point for other components; a status other than the three constants reaches the
     * handler and matches no case, so nothing changes.
     */
    public static void setDiscoverStatus(int status) {
        if (instance != null) {
            instance.internalSetDiscoverStatus(status);
        }

    }

    private class ServiceHandler extends Handler implements Runnable {
        private boolean isStopping = false;

        public ServiceHandler(Looper looper) {
            super(looper);
        }


        /**
         * True while the loop should keep calling discovery; it is read and written only under the
         * ServiceHandler monitor, together with isStopping.
         */
        private boolean isDiscovering = false;

        @Override
        public void run() {
            while (true) {
                // Discovery is called while holding the monitor, so a START, PAUSE or STOP message
                // waits until the current discoverPeers call returns.
                synchronized (ServiceHandler.this) {
                    if (isDiscovering) {
                        // make discoverPeers call
                        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                            WiFiP2pDirector.get().discoverPeers_samsung();
                        } else {
                            WiFiP2pDirector.get().discoverPeers();
                        }
                    } else {
                        // Stopping is checked only when not discovering; STOP_SERVICE clears
                        // isDiscovering first, so the loop reaches this break on its next pass.
                        if (isStopping) {
                            break;
                        }
                        try {
                            // Waits for START or STOP_SERVICE to notify. PAUSE sends no notify, so
                            // the loop parks here only after its current sleep ends.
                            ServiceHandler.this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The sleep runs outside the lock so that messages can change the flags meanwhile;
                // a PAUSE or STOP that arrives during a sleep takes effect when the sleep ends.
                try {
                    Thread.sleep(PeersDiscoverService.DISCOVER_TIME_OUT, 0);
                    Random rand = new Random(System.currentTimeMillis());
                    // nextInt(10000) yields 0 to 9999, so the next interval is 8000 to 17999 ms;
                    // for example, 4321 gives 12321 ms.
                    DISCOVER_TIME_OUT = Math.abs(rand.nextInt(10000)) + 8000;
                    Log.w(TAG, "DISCOVER TIME OUT " + DISCOVER_TIME_OUT );
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    Log.i("SOCKET", "PeersDiscoverService START");
                    synchronized (ServiceHandler.this) {
                        isDiscovering = true;
                        notify();
                    }
                    break;
                case PAUSE:
                    Log.i("SOCKET", "PeersDiscoverService PAUSE");
                    synchronized (ServiceHandler.this) {
                        isDiscovering = false;
                    }
                    break;
                case STOP_SERVICE:
                    Log.i("SOCKET", "PeersDiscoverService STOP_SERVICE");
                    synchronized (ServiceHandler.this) {
                        isDiscovering = false;
                        isStopping = true;
                        // wake the loop if it is waiting so it can exit
                        notify();
                    }
                    break;
            }
        }
    }
}
