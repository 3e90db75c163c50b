/*
 * Runs on its own thread as the server side of the Wi-Fi P2P group owner. It takes services queued
 * by setConnectingService one at a time and binds a ServerSocket on port 4545 for each. It accepts
 * one client within 30 s, then hands the socket to a ChatManagerChief that runs on a ten-thread
 * pool and is registered with MessageController. The run loop moves between STATE_INIT,
 * STATE_ACCEPTING_CONN and STATE_WAITING, and other threads steer it through setState,
 * setConnectingService and stopServerSocketHandler. Every wait and notify uses this object's
 * monitor, so any notify wakes whichever wait is pending.
 */
package welsazo.nlt.com.welsazo.controller.MessageUtils;

import android.util.Log;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.MessageController;
import welsazo.nlt.com.welsazo.controller.WiFiP2pDirector;
import welsazo.nlt.com.welsazo.interfaces.ConnectionStateCallback;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;
import welsazo.nlt.com.welsazo.model.enums.Action;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The implementation of a ServerSocket handler. This is used by the wifi p2p
 * group owner.
 */
public class GroupOwnerSocketHandler extends Thread implements ConnectionStateCallback {

    /**
     * The state constants and the connection-result constants are distinct values that are only
     * compared with ==; CONNECTION_RESULT_WAIT_TIMEOUT is in milliseconds.
     */
    public final static int STATE_ACCEPTING_CONN = 0b100000001;
    public final static int STATE_WAITING = 0b100000010;
    public final static int CONNECTION_FAILED = 0b1000000010;
    public final static int CONNECTION_SUCCESS = 0b1000000001;
    public final static int CONNECTION_PEER_CONNECTED = 0b1000000011;
    public final static int CONNECTION_RESULT_WAIT_TIMEOUT = 3000;
    private final static String TAG = "GroupOwnerSocketHandler";
    private final static int STATE_INIT = 0b100000011;
    /**
     * Bound anew for every accept and set back to null by closeServerSocket, so it is non-null
     * only while a connection is awaited.
     */
    ServerSocket socket = null;
    /**
     * The service being served now; it stays set across an accept timeout or a failed bind, and
     * pollConnectingDevice only takes a new one while this is null.
     */
    WiFiP2pService toConnect;
    private final int THREAD_COUNT = 10;
    private final int SOCKET_TIMEOUT_LONG = 30 * 1000;
    private final Object syncInit = new Object();
    private final Object syncSleep = new Object();
    private volatile int state = STATE_INIT;
    private boolean isRetrying = false;
    /**
     * Written by setConnectionResult and read by waitForPeerConnected after its wait ends.
     */
    private int connectionResult = CONNECTION_FAILED;
    /**
     * Filled by setConnectingService and drained by one service per accepting pass.
     */
    private Queue<WiFiP2pService> connectingServices = new LinkedBlockingQueue<>();
    private volatile boolean isFinalizing = false;

    /**
     * Core and maximum size are both ten and the queue is unbounded, so at most ten
     * ChatManagerChief tasks run at once and later ones wait in the queue.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    public GroupOwnerSocketHandler() throws IOException {
        Log.i("SOCKET", "Group owner socket handler created");
    }

    /**
     * Loops through the states until isFinalizing is set, either by stopServerSocketHandler or by
     * an interrupt while waiting.
     */
    @Override
    public void run() {
        Log.i("SOCKET", "group owner socket launched");
        // Registers this handler so that WiFiP2pDirector delivers connection results through
        // setConnectionResult.
        WiFiP2pDirector.get().setConnectionStateCallback(this);

        /*
         * Create a server socket and wait for client connections. This
         * call blocks until a connection is accepted from a client
         */
        while (!isFinalizing) {
            switch (state) {
                case STATE_ACCEPTING_CONN:
                    Log.i(TAG, "STATE_ACCEPTING_CONN");
                    pollConnectingDevice();
                    // An empty queue leaves toConnect null and the loop drops to STATE_WAITING;
                    // otherwise the state stays accepting, so the next pass takes the next queued
                    // service.
                    if (toConnect != null) {
                        if (!openServerSocket()) {
                            Log.e(TAG, "skipping to wait state");
                            state = STATE_WAITING;
                            // continue skips the reset of toConnect below, so the same service is
                            // retried when the loop returns to accepting.
                            continue;
                        }
                        Socket s = null;
                        try {
                            // Without this timeout accept could block forever and the loop would
                            // never see isFinalizing.
                            socket.setSoTimeout(SOCKET_TIMEOUT_LONG);
                            s = socket.accept();
                        } catch (InterruptedIOException e) {
                            Log.i(TAG, "interrupted by socket timeout");
                            // keep the current service and retry accepting on the next pass
                            break;
                        } catch (IOException e) {
                            // Any other accept failure leaves s null, so registerConnection does
                            // nothing and the reset below drops this service.
                            e.printStackTrace();
                        } finally {
                            closeServerSocket();
                        }
                        // Must run before toConnect is cleared, because the new ChatManagerChief
                        // is given the current service.
                        registerConnection(s);
                    } else {
                        state = STATE_WAITING;
                    }
                    toConnect = null;
                    break;
                case STATE_WAITING:
                    Log.i(TAG, "STATE_WAITING");
                    // Goes back to accepting as long as services are queued; otherwise sleeps
                    // until setConnectingService, setState or a stop notifies. The queue is
                    // checked under the lock that setConnectingService notifies with, so no
                    // notify is missed.
                    synchronized (this) {
                        if (connectingServices.size() > 0) {
                            state = STATE_ACCEPTING_CONN;
                        } else if (!isFinalizing) {
                            try {
                                this.wait();
                            } catch (InterruptedException e) {
                                isFinalizing = true;
                            }
                        }
                    }
                    break;
                case STATE_INIT:
                    Log.i(TAG, "STATE_INIT");

                    // Only leaves STATE_INIT once another thread sets the state; it waits only while
                    // the state is still STATE_INIT, so a notify that came first is not missed.
                    synchronized (this) {
                        try {
                            if (state == STATE_INIT && !isFinalizing) this.wait();
                        } catch (InterruptedException e) {
                            isFinalizing = true;
                        }
                    }
                    break;
            }
        }
        closeServerSocket();
        Log.i(TAG, "exiting connection loop");
    }

    private boolean waitForPeerConnected() {
        boolean result = false;
        synchronized (this) {
            try {
                // Any notify on this object ends the wait early, not only the one from
                // setConnectionResult, so the result reflects whatever connectionResult holds at
                // that moment.
                this.wait(SOCKET_TIMEOUT_LONG);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (connectionResult == CONNECTION_PEER_CONNECTED) result = true;
        return result;
    }

    private boolean registerConnection(Socket socket) {
        boolean result = false;
        if (socket != null) {
            result = true;
            // The broadcast goes out before the chat manager is started and registered.
            BroadcastManager.get().sendBroadcast(Action.COMM_DISABLE_REC.name());
            ChatManagerChief manager = new ChatManagerChief(socket, toConnect);
            pool.execute(manager);
            MessageController.get().addChatManager(manager);
        }
        return result;
    }

    private void sendConnectionInvite() {
        Log.i(TAG, "connecting: " + toConnect.device.deviceName);
        WiFiP2pDirector.get().connect(toConnect);
        // Waits up to CONNECTION_RESULT_WAIT_TIMEOUT ms after asking WiFiP2pDirector to connect; a
        // notify such as the one setConnectionResult sends ends it sooner.
        synchronized (this) {
            try {
                this.wait(CONNECTION_RESULT_WAIT_TIMEOUT);
            } catch (InterruptedException e) {
                Log.e(TAG, "interrupted while sending connection", e);
            }
        }
    }

    private void pollConnectingDevice() {
        if (toConnect == null) {
            Log.w(TAG, "connectiong queue.size = " + connectingServices.size());
            toConnect = connectingServices.poll();
            if (toConnect != null)
                Log.w(TAG, "device polled: " + toConnect.device.deviceName);
        }
    }

    public void stopServerSocket() {
        try {
            // Copies the field to a local, so the run thread nulling it in closeServerSocket
            // cannot cause a null dereference between the check and the close.
            ServerSocket socket = this.socket;
            if (socket != null) socket.close();
            // Unlike stopServerSocketHandler, this leaves isFinalizing false, so the run loop
            // continues; shutdownNow interrupts the running chat managers.
            pool.shutdownNow();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setState(int state) {
        this.state = state;
        // Only STATE_ACCEPTING_CONN sends a notify; any other value takes effect when the loop
        // next wakes or passes.
        switch (state) {
            case STATE_ACCEPTING_CONN:
                synchronized (this) {
                    this.notify();
                }
                break;
        }
    }

    /**
     * Closing the socket makes a blocked accept throw, and the notify wakes a waiting loop, so the
     * loop can see isFinalizing and exit.
     */
    public void stopServerSocketHandler() {
        // Set before the notify, so the loop that wakes up sees it and leaves.
        isFinalizing = true;
        synchronized (this) {
            this.notify();
        }
        try {
            ServerSocket socket = this.socket;
            if (socket != null) socket.close();
            pool.shutdownNow();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean openServerSocket() {
        boolean result = true;
        try {
            socket = new ServerSocket();
            // Set before bind, so port 4545 can be bound again right after the previous socket
            // closed, even while old connections linger in TIME_WAIT.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(4545));
        } catch (IOException e) {
            Log.e(TAG, "error openin server socket", e);
            closeServerSocket();
            result = false;
        }
        return result;
    }

    private void closeServerSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.e(TAG, "error closing socket", e);
        } finally {
            // Nulling in finally keeps the field null even if close throws, so a later call does
            // nothing.
            socket = null;
        }
    }

    public void setConnectingService(WiFiP2pService connectingService) {
        // The lock makes the state change, the enqueue and the notify atomic with respect to the
        // queue check in STATE_WAITING.
        synchronized (this) {
            Log.w(TAG, "adding service to connect queue " + connectingService.device.deviceName);
            state = STATE_ACCEPTING_CONN;
            connectingServices.add(connectingService);
            this.notify();
        }
    }

    @Override
    public void setConnectionResult(int result) {
        // Assigned before the notify, so the woken waiter reads the new result.
        connectionResult = result;
        synchronized (this) {
            this.notify();
        }
    }
}
