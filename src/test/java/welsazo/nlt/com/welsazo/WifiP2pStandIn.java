package welsazo.nlt.com.welsazo;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/**
 * The phone's Wi-Fi P2P radio, a device the host lacks: the service-discovery and invitation calls
 * that Robolectric does not answer. Services are files in a folder shared by every run on this
 * machine (-Dwelsazo.p2p=FOLDER; a new one per run otherwise), so a director and an assistant run
 * in two JVMs find each other; an invitation forms the group at once, with the group owner on
 * loopback, where the app's real sockets then connect. Named in robolectric.properties, so every
 * run has it.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pStandIn extends ShadowWifiP2pManager {
    private static final File FOLDER = folder();
    private static final WifiP2pDevice THIS_DEVICE = thisDevice();

    private Context context;
    private Handler handler;
    private WifiP2pManager.DnsSdServiceResponseListener serviceListener;
    private boolean requested;
    private Thread invitationWatch;

    private static File folder() {
        String shared = System.getProperty("welsazo.p2p");
        try {
            File folder = shared != null ? new File(shared) : Files.createTempDirectory("welsazo-p2p").toFile();
            folder.mkdirs();
            return folder;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static WifiP2pDevice thisDevice() {
        Random random = new Random();
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = String.format("02:%02x:%02x:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256),
                random.nextInt(256), random.nextInt(256), random.nextInt(256));
        device.deviceName = System.getProperty("welsazo.device", "Phone-" + device.deviceAddress.substring(12).replace(":", ""));
        return device;
    }

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        this.context = context;
        this.handler = new Handler(looper);
        context.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, THIS_DEVICE));
        return super.initialize(context, looper, listener);
    }

    private void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            handler.post(listener::onSuccess);
        }
    }

    private File serviceFile() {
        return new File(FOLDER, "service-" + THIS_DEVICE.deviceAddress.replace(":", ""));
    }

    private File invitationFile(String address) {
        return new File(FOLDER, "invite-" + address.replace(":", ""));
    }

    /** The instance name is the first answer of the service's DNS-SD pointer record. */
    @Implementation
    protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        String answer = info.getSupplicantQueryList().get(0).split(" ")[2];
        int length = Integer.parseInt(answer.substring(0, 2), 16);
        byte[] name = new byte[length];
        for (int i = 0; i < length; i++) {
            name[i] = (byte) Integer.parseInt(answer.substring(2 + 2 * i, 4 + 2 * i), 16);
        }
        String record = new String(name, StandardCharsets.UTF_8) + "\n" + THIS_DEVICE.deviceName + "\n" + THIS_DEVICE.deviceAddress;
        try {
            Files.write(serviceFile().toPath(), record.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        watchInvitations();
        succeed(listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        serviceFile().delete();
        if (invitationWatch != null) {
            invitationWatch.interrupt();
        }
        succeed(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel, WifiP2pManager.DnsSdServiceResponseListener serviceListener,
                                             WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        this.serviceListener = serviceListener;
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        requested = true;
        succeed(listener);
    }

    @Implementation
    protected void removeServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        requested = false;
        succeed(listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    /** Answers every other phone's service in the folder. */
    @Implementation
    protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
        File[] services = FOLDER.listFiles((dir, name) -> name.startsWith("service-"));
        if (!requested || serviceListener == null || services == null) {
            return;
        }
        for (File service : services) {
            if (service.equals(serviceFile())) {
                continue;
            }
            try {
                final List<String> record = Files.readAllLines(service.toPath(), StandardCharsets.UTF_8);
                final WifiP2pDevice device = new WifiP2pDevice();
                device.deviceName = record.get(1);
                device.deviceAddress = record.get(2);
                handler.post(() -> serviceListener.onDnsSdServiceAvailable(record.get(0), "_welsazo._tcp.local.", device));
            } catch (IOException | IndexOutOfBoundsException e) {
                // a service being written or removed right now is seen on the next discovery
            }
        }
    }

    /** The invited phone accepts at once: the group forms with this phone as its owner. */
    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        try {
            Files.write(invitationFile(config.deviceAddress).toPath(), THIS_DEVICE.deviceAddress.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        succeed(listener);
        WifiP2pDevice client = new WifiP2pDevice();
        client.deviceAddress = config.deviceAddress;
        client.deviceName = config.deviceAddress;
        client.status = WifiP2pDevice.CONNECTED;
        final WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-" + THIS_DEVICE.deviceName);
        group.setIsGroupOwner(true);
        group.setOwner(THIS_DEVICE);
        group.addClient(client);
        handler.postDelayed(() -> connectionChanged(group, true), 500);
    }

    private void connectionChanged(WifiP2pGroup group, boolean owner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
    }

    /** An invitation in the folder for this phone joins it to the inviting phone's group. */
    private void watchInvitations() {
        if (invitationWatch != null && invitationWatch.isAlive()) {
            return;
        }
        invitationWatch = new Thread(() -> {
            File invitation = invitationFile(THIS_DEVICE.deviceAddress);
            while (!Thread.currentThread().isInterrupted()) {
                if (invitation.exists()) {
                    invitation.delete();
                    WifiP2pGroup group = new WifiP2pGroup();
                    group.setNetworkName("DIRECT-group");
                    group.setIsGroupOwner(false);
                    handler.post(() -> connectionChanged(group, false));
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "P2P invitations");
        invitationWatch.setDaemon(true);
        invitationWatch.start();
    }
}
