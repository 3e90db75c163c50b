/*
 * Runs the assistant phone's Wi-Fi P2P session. prepareService registers a receiver, offers this
 * phone's DNS-SD service and starts service discovery. From then on two callbacks drive the
 * session: the DNS-SD listener broadcasts COMM_SET_OWNER with the director's name when a
 * director's service is seen, and the receiver hands the group owner's address to
 * MessageController once this phone has joined a group as a client. stop undoes all of it, while
 * cleanUpWiFi drops only the service, request and group.
 */
package welsazo.nlt.com.welsazo.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;

import welsazo.nlt.com.welsazo.controller.WiFiP2pListeners.ChannelListener;
import welsazo.nlt.com.welsazo.model.enums.Action;


/**
 * The assistant's Wi-Fi P2P side: it offers its service, finds the director's and, once the
 * director's group has taken it in, connects its socket to the group owner.
 */
public class WiFiP2pAssistant {
    private static WiFiP2pAssistant instance;

    private Context context;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Kept so cleanUpWiFi can remove the same request that offerService added.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest;
    private BroadcastReceiver receiver;

    /**
     * Lazily creates the one instance; prepareService must run before stop, since stop uses the
     * context, manager, channel and receiver it sets.
     */
    public static WiFiP2pAssistant get() {
        if (instance == null) {
            instance = new WiFiP2pAssistant();
        }
        return instance;
    }

    private WiFiP2pAssistant() {
    }

    public void prepareService(Context context) {
        this.context = context;
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        channel = manager.initialize(context, context.getMainLooper(), new ChannelListener());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
                    WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    // A socket is made only for a formed group where this phone is a client; a
                    // broadcast with no group yet, or with this phone as owner, is ignored.
                    if (info != null && info.groupFormed && !info.isGroupOwner) {
                        MessageController.get().createSocketHandler(info.groupOwnerAddress, MessageController.HANDLER_TYPE_PEER);
                    }
                } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(intent.getAction())) {
                    Core.thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);

        // Core.thisDevice is set only by the device-changed broadcast, which may not have arrived
        // yet, so the model name is used instead.
        String name = Core.thisDevice != null ? Core.thisDevice.deviceName : Build.MODEL;
        serviceRequest = WiFiP2pCalls.offerService(context, manager, channel, Core.SERVICE_INSTANCE_ASSISTANT + name,
                new WifiP2pManager.DnsSdServiceResponseListener() {
                    @Override
                    public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
                        // The director offers its service as the director prefix plus its device
                        // name, so cutting off the prefix leaves that name for the broadcast.
                        if (instanceName.startsWith(Core.SERVICE_INSTANCE_DIRECTOR)) {
                            BroadcastManager.get().sendBroadcastWithString(Action.COMM_SET_OWNER.name(),
                                    instanceName.substring(Core.SERVICE_INSTANCE_DIRECTOR.length()));
                        }
                    }
                });
        // Discovery starts only after offerService has added the service request, which DNS-SD
        // responses need.
        manager.discoverServices(channel, new WiFiP2pCalls.Listener(context, "discover services"));
    }

    /** Tells the director, closes the link, removes the service and leaves the group. */
    public void stop() {
        MessageController.get().sendToAll(MessageController.get().prepareMessage(
                MessageController.MESSAGE_ASSISTANT_DISCONNECTING, ""));
        MessageController.get().closeConnections();
        cleanUpWiFi();
        // The null check and reset keep a second stop from unregistering the receiver again, which
        // Android rejects with an exception.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void cleanUpWiFi() {
        WiFiP2pCalls.cleanUp(context, manager, channel, serviceRequest);
    }
}
