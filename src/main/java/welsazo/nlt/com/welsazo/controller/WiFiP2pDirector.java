/*
 * Runs the director phone's Wi-Fi P2P session. prepareService creates the group, offers the
 * director's DNS-SD service and opens the owner socket handler. Each assistant service found
 * afterwards goes through onServiceFound, which gives it a free slot in devices and invites it
 * with connect, and each invitation arms a timer kept by device address until stopConnector
 * cancels it. Later changes reach devices through updateDeviceList, setDeviceStatus and
 * removeDevice, each followed by a COMM_NOTIFY_DEVICE_LIST broadcast, and stop tears down sockets,
 * Wi-Fi state and the list and clears Core.sessionFormed.
 */
package welsazo.nlt.com.welsazo.controller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.WiFiP2pListeners.ChannelListener;
import welsazo.nlt.com.welsazo.controller.WiFiP2pListeners.WiFiP2pReceiverDirector;
import welsazo.nlt.com.welsazo.interfaces.ConnectionStateCallback;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.service.ConnectionChecker;
import welsazo.nlt.com.welsazo.service.PeersDiscoverService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * The director's Wi-Fi P2P side: it owns the group, offers its service, finds the assistants'
 * services and invites them while there is room, and keeps the list of assistants.
 */
public class WiFiP2pDirector {
    private static final String TAG = "WiFiP2pDirector";
    /** How long an invitation may take before the connection checker runs. */
    private static final long CONNECTION_TIMEOUT = 30000;
    private static WiFiP2pDirector instance;

    /**
     * Assistants in the session, each with a slot index; it is changed on the main thread, where
     * the channel's callbacks and the runnables posted below run.
     */
    private final ArrayList<WiFiP2pService> devices = new ArrayList<>();
    /**
     * Pending connection timers keyed by device address; every access locks the map itself.
     */
    private final Map<String, Timer> connectors = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WiFiP2pReceiverDirector receiver;
    private WifiP2pDnsSdServiceRequest serviceRequest;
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
        this.context = context;
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Giving the main looper makes the manager deliver this channel's callbacks, service
        // responses included, on the main thread.
        channel = manager.initialize(context, context.getMainLooper(), new ChannelListener());
        receiver = new WiFiP2pReceiverDirector(manager, channel);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        receiver.register(context, filter);

        // The group is requested before the service goes out, so this phone is the owner that
        // assistants join.
        manager.createGroup(channel, new WiFiP2pCalls.Listener(context, "create group"));
        serviceRequest = WiFiP2pCalls.offerService(context, manager, channel, Core.SERVICE_INSTANCE_DIRECTOR + getDeviceName(),
                new WifiP2pManager.DnsSdServiceResponseListener() {
                    @Override
                    public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
                        onServiceFound(instanceName, srcDevice);
                    }
                });

        // The owner handler gets no address, unlike the assistant's peer handler, which is given
        // the group owner's address.
        MessageController.get().createSocketHandler(null, MessageController.HANDLER_TYPE_OWNER);
        context.startService(new Intent(context, PeersDiscoverService.class));
    }

    /**
     * An assistant's service is invited while the session has room and has not been formed.
     */
    void onServiceFound(String instanceName, WifiP2pDevice device) {
        // Services are told apart by instance-name prefix; once Core.sessionFormed is set, no more
        // invitations go out until stop clears it.
        if (!instanceName.startsWith(Core.SERVICE_INSTANCE_ASSISTANT) || Core.sessionFormed) {
            return;
        }
        // A device already listed by address is not invited a second time.
        for (WiFiP2pService known : devices) {
            if (known.device.deviceAddress.equals(device.deviceAddress)) {
                return;
            }
        }
        // Room is measured against Core.devicesCount; when the list is full, only the name is
        // logged.
        if (devices.size() >= Core.devicesCount) {
            Log.i(TAG, "no room for " + instanceName);
            return;
        }
        WiFiP2pService service = new WiFiP2pService();
        service.device = device;
        service.instanceName = instanceName;
        service.status = WiFiP2pService.FOUND;
        // The slot is chosen before the add, so freeIndex does not see the new entry itself.
        service.index = freeIndex();
        devices.add(service);
        notifyDeviceList();
        connect(service);
    }

    /** The lowest assistant slot, 1 to 3, that no device holds. */
    private int freeIndex() {
        // Each pass moves index past every match. With slots {1, 2}, one pass moves index to 2 and
        // then 3, and the next pass finds no 3 and returns it. Any move forces another pass, since
        // an entry checked earlier may hold the new value; {2, 1} takes three passes to reach 3.
        int index = 1;
        for (boolean taken = true; taken; ) {
            taken = false;
            for (WiFiP2pService known : devices) {
                if (known.index == index) {
                    taken = true;
                    index++;
                }
            }
        }
        return index;
    }

    /**
     * Returns the live list, not a copy, so callers share later changes.
     */
    public ArrayList<WiFiP2pService> getDevices() {
        return devices;
    }

    /** Devices connected by socket. */
    public int getDeviceCount() {
        // Counts socket connections in MessageController, which can differ from the size of
        // devices.
        return MessageController.get().getDevicesConnected();
    }

    public String getDeviceName() {
        return Core.thisDevice != null ? Core.thisDevice.deviceName : Build.MODEL;
    }

    /** Invites the assistant into the group; the checker runs if it takes too long. */
    public void connect(WiFiP2pService service) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = service.device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        // 15 is the highest group-owner intent, so the director asks to stay owner of the group it
        // created.
        config.groupOwnerIntent = 15;
        // The receiver learns which device is invited before manager.connect is called.
        receiver.setConnectingDevice(service.device);
        manager.connect(channel, config, new WiFiP2pCalls.Listener(context, "connect " + service.device.deviceName));
        Timer checker = new Timer();
        // After 30000 ms, ConnectionChecker runs on the timer's own thread unless stopConnector
        // cancels it first.
        checker.schedule(new ConnectionChecker(service), CONNECTION_TIMEOUT);
        synchronized (connectors) {
            // A later connect for the same address replaces the timer stored for it.
            connectors.put(service.device.deviceAddress, checker);
        }
    }

    public void stopConnector(WiFiP2pService service) {
        Timer checker;
        synchronized (connectors) {
            // Removing under the lock lets only one caller get and cancel a given timer; an
            // unknown address yields null and nothing happens.
            checker = connectors.remove(service.device.deviceAddress);
        }
        if (checker != null) {
            checker.cancel();
        }
    }

    /**
     * A connected client is handed to the socket when it is new to the list or not yet connected
     * by socket; it then takes over the listed entry with its slot.
     */
    public boolean updateDeviceList(WiFiP2pService service) {
        for (int i = 0; i < devices.size(); i++) {
            WiFiP2pService known = devices.get(i);
            if (known.device.deviceAddress.equals(service.device.deviceAddress)) {
                // Statuses are compared as numbers, so any status at or above SOCKET_CONNECTED
                // counts as already handed to the socket and the call returns false.
                if (known.status >= WiFiP2pService.SOCKET_CONNECTED) {
                    return false;
                }
                // The incoming object replaces the listed one, so the slot and instance name found
                // earlier are copied across first.
                service.index = known.index;
                service.instanceName = known.instanceName;
                devices.set(i, service);
                notifyDeviceList();
                return true;
            }
        }
        // A device that was never found by discovery is still accepted while there is room, and
        // gets the lowest free slot.
        if (devices.size() >= Core.devicesCount) {
            return false;
        }
        service.index = freeIndex();
        devices.add(service);
        notifyDeviceList();
        return true;
    }

    /** Sets a listed device's status on the main thread and tells the screen. */
    public void setDeviceStatus(final WiFiP2pService service, final int status) {
        // Posting keeps changes to service and devices on the main thread even when this is called
        // from another thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.status = status;
                notifyDeviceList();
            }
        });
    }

    public void removeDevice(final WiFiP2pService service) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                devices.remove(service);
                notifyDeviceList();
            }
        });
    }

    private void notifyDeviceList() {
        BroadcastManager.get().sendBroadcast(Action.COMM_NOTIFY_DEVICE_LIST.name());
    }

    /** Looks for the assistants' services. */
    public void discoverPeers() {
        manager.discoverServices(channel, new WiFiP2pCalls.Listener(context, "discover services"));
    }

    /** Samsung devices find services only after a peer discovery. */
    public void discoverPeers_samsung() {
        // The subclass overrides only onSuccess, so service discovery starts once peer discovery
        // succeeds, while a failure still goes through Listener's logging and BUSY restart.
        manager.discoverPeers(channel, new WiFiP2pCalls.Listener(context, "discover peers") {
            @Override
            public void onSuccess() {
                discoverPeers();
            }
        });
    }

    public WifiP2pDevice getThisDevice() {
        return Core.thisDevice;
    }

    public void setThisDevice(WifiP2pDevice device) {
        Core.thisDevice = device;
    }

    /** Drops the found services, as after Wi-Fi P2P was switched off and on. */
    public void preClearServices() {
        devices.clear();
        notifyDeviceList();
    }

    public void setConnectionStateCallback(ConnectionStateCallback callback) {
        connectionStateCallback = callback;
    }

    public ConnectionStateCallback getConnectionStateCallback() {
        return connectionStateCallback;
    }

    public void pauseDiscovering() {
        PeersDiscoverService.setDiscoverStatus(PeersDiscoverService.PAUSE);
    }

    public void onPause() {
        pauseDiscovering();
    }

    /** Tells the assistants, closes their links, removes the service and group. */
    public void stop() {
        // The disconnect message is sent before the connections close, since it could not go out
        // afterwards.
        MessageController.get().sendToAll(MessageController.get().prepareMessage(
                MessageController.MESSAGE_DIRECTOR_DISCONNECTING, ""));
        MessageController.get().closeConnections();
        cleanUpWiFi();
        if (receiver != null) {
            receiver.unregister(context);
        }
        PeersDiscoverService.setDiscoverStatus(PeersDiscoverService.STOP_SERVICE);
        devices.clear();
        // Resetting the flag lets onServiceFound invite assistants again in a later session.
        Core.sessionFormed = false;
    }

    public void cleanUpWiFi() {
        // Before prepareService the manager is null, and WiFiP2pCalls.cleanUp returns without
        // doing anything.
        WiFiP2pCalls.cleanUp(context, manager, channel, serviceRequest);
    }
}
