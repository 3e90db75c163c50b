/*
 * Tests the director and assistant message links over a loopback socket pair made in setUp, with
 * one assistant service registered at index 1 in the director's device list. Frames are fixed
 * 256-byte blocks, read by readFrame and written by writeFrame, so a test can play either end by
 * hand. Link threads are started through run and recorded, and tearDown stops conversions, closes
 * connections, clears the devices and joins those threads. The tests cover clock sync and the
 * start command's time, the assistant turning messages into broadcasts, an assistant leaving, the
 * unpaid invite limit, the discovery service's shutdown, and clip transfer both whole and cut.
 */
package welsazo.nlt.com.welsazo.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.activity.MainActivity;
import welsazo.nlt.com.welsazo.controller.MessageUtils.ChatManagerAssistant;
import welsazo.nlt.com.welsazo.controller.MessageUtils.ChatManagerChief;
import welsazo.nlt.com.welsazo.model.ProjectInfo;
import welsazo.nlt.com.welsazo.model.VideoReceivingProgress;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;
import welsazo.nlt.com.welsazo.network.NetworkManager;
import welsazo.nlt.com.welsazo.service.PeersDiscoverService;
import welsazo.nlt.com.welsazo.utils.Utils;
import welsazo.nlt.com.welsazo.model.enums.Action;

/** The director's and an assistant's links over a loopback socket pair, the clip transfer among them. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Five seconds in nanoseconds, added to the assistant's clock when the test answers sync
     * probes by hand.
     */
    private static final long SHIFT = 5000000000L;

    private ServerSocket server;
    private Socket directorEnd;
    private Socket assistantEnd;
    private WiFiP2pService service;
    /**
     * Threads started through run, joined in tearDown.
     */
    private final List<Thread> links = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        TestDevice.setUp();
        // Port 0 picks a free port, and the accepted server-side socket serves as the assistant's
        // end.
        server = new ServerSocket(0);
        directorEnd = new Socket("127.0.0.1", server.getLocalPort());
        assistantEnd = server.accept();
        service = new WiFiP2pService();
        // The service gets an assistant instance name and index 1, and is put in the director's
        // device list, which the cut-transfer test expects it to leave.
        service.device = new WifiP2pDevice();
        service.device.deviceAddress = "02:00:00:00:00:01";
        service.instanceName = Core.SERVICE_INSTANCE_ASSISTANT + "one";
        service.index = 1;
        WiFiP2pDirector.get().getDevices().add(service);
    }

    @After
    public void tearDown() throws Exception {
        VideoConverterController.get().stopAll();
        MessageController.get().closeConnections();
        WiFiP2pDirector.get().getDevices().clear();
        directorEnd.close();
        assistantEnd.close();
        server.close();
        // A link that ends later would drop the next test's link, which has the same address.
        for (Thread link : links) {
            // Waits at most 5000 ms for each thread.
            link.join(5000);
        }
    }

    private void run(Runnable link) {
        Thread thread = new Thread(link);
        links.add(thread);
        thread.start();
    }

    /**
     * Loops because a single read may return fewer bytes than asked, until all 256 bytes are in.
     */
    static String readFrame(InputStream in) throws IOException {
        byte[] frame = new byte[256];
        int read = 0;
        while (read < frame.length) {
            read += in.read(frame, read, frame.length - read);
        }
        // trim removes the zero padding, because it strips every character up to U+0020, including
        // U+0000.
        return new String(frame).trim();
    }

    private static void writeFrame(OutputStream out, String message) throws IOException {
        // Arrays.copyOf pads with zeros to 256 bytes, and a message longer than 256 bytes is cut
        // at that size.
        out.write(Arrays.copyOf(message.getBytes(), 256));
        out.flush();
    }

    /**
     * Registers the chief with MessageController so that sends reach it, then runs it on a
     * recorded thread.
     */
    private ChatManagerChief startDirector() {
        ChatManagerChief chief = new ChatManagerChief(directorEnd, service);
        MessageController.get().addChatManager(chief);
        run(chief);
        return chief;
    }

    /**
     * Returns null when no broadcast with that action was sent, otherwise the latest one.
     */
    private Intent lastBroadcast(Action action) {
        List<Intent> found = broadcasts(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @Test
    public void syncFindsTheAssistantsClockAndStartsItInThatClock() throws Exception {
        ChatManagerChief chief = startDirector();
        InputStream in = assistantEnd.getInputStream();
        OutputStream out = assistantEnd.getOutputStream();
        String message;
        long offset = 0;
        // Plays the assistant until the sync-finished frame arrives, keeping the last time
        // difference the director reports.
        while (!(message = readFrame(in)).startsWith(MessageController.MESSAGE_SYNC_FINISHED + ";")) {
            String[] fields = message.split(";");
            int code = Integer.parseInt(fields[0]);
            if (code == MessageController.MESSAGE_SYNC_SEND_BACK) {
                // Echoes the probe's first field along with the local nanoTime pushed SHIFT ahead,
                // so the director should measure an offset near five seconds.
                writeFrame(out, code + ";" + fields[1] + ";" + (System.nanoTime() + SHIFT) + ";");
            } else if (code == MessageController.MESSAGE_SYNC_TIME_DIFF) {
                offset = Long.parseLong(fields[1]);
            }
        }

        // The measured offset must be within 5000000 ns, or 5 ms, of SHIFT.
        assertTrue("offset " + offset, Math.abs(offset - SHIFT) < 5000000L);
        assertTrue(TestDevice.idleUntil(() -> service.status == WiFiP2pService.SYNCRONIZED, 2000));
        long press = System.nanoTime();
        SyncController.get().sendStartCommand(press);
        // The start time is sent in the assistant's clock, as the press time plus START_DELAY plus
        // the chief's measured difference.
        assertEquals(MessageController.MESSAGE_START + ";" + (press + SyncController.START_DELAY + chief.getTimeDiff()) + ";",
                readFrame(in));
    }

    @Test
    public void assistantTurnsTheDirectorsMessagesIntoBroadcasts() throws Exception {
        startDirector();
        ChatManagerAssistant assistant = new ChatManagerAssistant(assistantEnd);
        run(assistant);
        // Both ends are real links here on one clock, so the measured difference must be under 5
        // ms.
        assertTrue(TestDevice.idleUntil(() -> lastBroadcast(Action.COMM_SYNC_FINISHED) != null, 5000));
        assertTrue(TestDevice.idleUntil(() -> service.status == WiFiP2pService.SYNCRONIZED, 2000));
        assertTrue(Math.abs(SyncController.get().getTimeDiff()) < 5000000L);

        long press = System.nanoTime();
        SyncController.get().sendStartCommand(press);
        assertTrue(TestDevice.idleUntil(() -> lastBroadcast(Action.COMM_REC_START) != null, 2000));
        // The assistant broadcasts the same sum, read back from the _EXTRA_DATA extra.
        assertEquals(press + SyncController.START_DELAY + SyncController.get().getTimeDiff(),
                lastBroadcast(Action.COMM_REC_START).getLongExtra("_EXTRA_DATA", -1));

        StringBuilder name = new StringBuilder();
        // Builds a name of over 600 characters, longer than one 256-byte frame, yet the broadcast
        // must carry the whole JSON.
        while (name.length() < 600) {
            name.append("long project name ");
        }
        ProjectInfo info = NetworkManager.get().getProjectInfo();
        info.setName(name.toString());
        info.setId("project-id");
        info.setToken("token");
        MessageController.get().sendProjectInfo();
        assertTrue(TestDevice.idleUntil(() -> lastBroadcast(Action.COMM_PROJ_INFO) != null, 2000));
        assertEquals(info.toJson().toString(), lastBroadcast(Action.COMM_PROJ_INFO).getStringExtra("_EXTRA_STRING"));
        assertEquals(2, lastBroadcast(Action.COMM_PROJ_INFO).getIntExtra("_EXTRA_INT", -1));
    }

    @Test
    public void anAssistantThatLeavesSaysSoAndClosesItsLink() throws Exception {
        ChatManagerAssistant assistant = new ChatManagerAssistant(assistantEnd);
        MessageController.get().addChatManager(assistant);
        run(assistant);

        // Stopping the assistant side must send a disconnect frame and then close the link, which
        // the director end reads as end of stream, -1.
        WiFiP2pAssistant.get().stop();

        directorEnd.setSoTimeout(5000);
        InputStream in = directorEnd.getInputStream();
        assertTrue(readFrame(in).startsWith(MessageController.MESSAGE_ASSISTANT_DISCONNECTING + ";"));
        assertEquals(-1, in.read());
    }

    @Test
    public void unpaidDirectorInvitesOneAssistantOnly() {
        WiFiP2pDirector.get().getDevices().clear();
        // With devicesCount one below UNSUBSCRIBED_VIDEOS_COUNT and no session formed, the test
        // expects only the first assistant found to be kept.
        Core.devicesCount = Core.UNSUBSCRIBED_VIDEOS_COUNT - 1;
        Core.sessionFormed = false;
        WiFiP2pDirector.get().prepareService(Robolectric.buildActivity(MainActivity.class).get());
        try {
            for (String name : new String[]{"first", "second"}) {
                WifiP2pDevice device = new WifiP2pDevice();
                device.deviceName = name;
                // Each address ends in the name's length, 5 for first and 6 for second, so the two
                // devices differ.
                device.deviceAddress = "02:00:00:00:00:0" + name.length();
                WiFiP2pDirector.get().onServiceFound(Core.SERVICE_INSTANCE_ASSISTANT + name, device);
            }

            assertEquals(1, WiFiP2pDirector.get().getDevices().size());
            assertEquals("first", WiFiP2pDirector.get().getDevices().get(0).device.deviceName);
            // The kept assistant gets index 1.
            assertEquals(1, WiFiP2pDirector.get().getDevices().get(0).index);

            // A connection change that carries no group changes nothing.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, WiFiP2pDirector.get().getDevices().size());
        } finally {
            // Stops the director and restores devicesCount whether or not the assertions pass.
            WiFiP2pDirector.get().stop();
            Core.devicesCount = 3;
        }
    }

    @Test
    public void theDiscoveryServiceEndsItsThreadWhenDestroyed() {
        // After destroy, no thread named ServiceStartArguments may remain; this is polled for up
        // to 2000 ms.
        Robolectric.buildService(PeersDiscoverService.class).create().destroy();
        assertTrue(TestDevice.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> "ServiceStartArguments".equals(thread.getName())), 2000));
    }

    private List<Intent> broadcasts(Action action) {
        List<Intent> found = new ArrayList<>();
        // Scans every broadcast the application sent, matching the intent's action against the
        // enum constant's name.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.name().equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private File[] received() {
        // Received clips are matched by the assistant_ prefix, and the null that listFiles gives
        // for a missing directory becomes an empty array.
        File[] files = new File(Utils.getStorageDirectory(3)).listFiles((dir, name) -> name.startsWith("assistant_"));
        return files == null ? new File[0] : files;
    }

    private void recorded(File video) {
        // Sets the static recordedVideoLink directly, so that the assistant side sends this file
        // when asked.
        ReflectionHelpers.setStaticField(RecordController.class, "recordedVideoLink", video.getPath());
    }

    @Test
    public void clipArrivesWholeInTheAssistantsSlot() throws Exception {
        File take = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.mp4");
        TestDevice.copyMedia("take_200k.mp4", take);
        recorded(take);
        startDirector();
        run(new ChatManagerAssistant(assistantEnd));

        // The request goes to every registered link, and the assistant answers with its recorded
        // file.
        MessageController.get().sendToAll(MessageController.get().prepareMessage(MessageController.MESSAGE_REQUEST_VIDEO, ""));

        assertTrue(TestDevice.idleUntil(() -> !broadcasts(Action.COMM_PROJECT_VIDEO_RECEIVED).isEmpty(), 10000));
        Intent arrived = broadcasts(Action.COMM_PROJECT_VIDEO_RECEIVED).get(0);
        // The received clip is tagged with the service's index and must match the source file byte
        // for byte.
        assertEquals(service.index, arrived.getIntExtra("_EXTRA_INT", -1));
        assertArrayEquals(Files.readAllBytes(take.toPath()),
                Files.readAllBytes(new File(arrived.getStringExtra("_EXTRA_STRING")).toPath()));
        int last = -1;
        // Progress percentages must rise strictly from one broadcast to the next and end at 100.
        for (Intent part : broadcasts(Action.COMM_PROJ_PART_RECEIVED)) {
            VideoReceivingProgress progress = (VideoReceivingProgress) part.getSerializableExtra("_EXTRA_DATA");
            assertEquals(service.index, progress.getAssistantId());
            assertTrue(progress.getProgressPrecentage() > last);
            last = progress.getProgressPrecentage();
        }
        assertEquals(100, last);
        // An update-dialog broadcast carrying int 1 must also follow.
        assertTrue(TestDevice.idleUntil(() -> broadcasts(Action.COMM_UPDATE_DIALOG).stream()
                .anyMatch(update -> update.getIntExtra("_EXTRA_INT", -1) == 1), 5000));
    }

    @Test
    public void cutTransferLeavesNoFileAndTheAssistantSeesTheFailure() throws Exception {
        startDirector();
        OutputStream toDirector = assistantEnd.getOutputStream();
        // Announces a 200000-byte video, sends only 50000 bytes and closes, so the director's read
        // of the clip stops short.
        toDirector.write(Arrays.copyOf(MessageController.get().prepareVideoMessage(200000), 256));
        toDirector.write(new byte[50000]);
        toDirector.flush();
        assistantEnd.close();

        // The director must drop the service, broadcast no received clip and leave no assistant_
        // file behind.
        assertTrue(TestDevice.idleUntil(() -> !WiFiP2pDirector.get().getDevices().contains(service), 5000));
        assertTrue(broadcasts(Action.COMM_PROJECT_VIDEO_RECEIVED).isEmpty());
        assertEquals(0, received().length);

        File big = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.mp4");
        // A 16 MiB file of random bytes, with a fixed seed so every run sends the same content.
        byte[] noise = new byte[16 * 1024 * 1024];
        new Random(1).nextBytes(noise);
        Files.write(big.toPath(), noise);
        recorded(big);
        try (ServerSocket director = new ServerSocket(0);
             Socket assistant = new Socket("127.0.0.1", director.getLocalPort());
             Socket raw = director.accept()) {
            run(new ChatManagerAssistant(assistant));
            raw.getOutputStream().write(Arrays.copyOf(MessageController.get().prepareMessage(MessageController.MESSAGE_REQUEST_VIDEO, ""), 256));
            InputStream in = raw.getInputStream();
            // Reads the first 100000 bytes of the transfer before cutting the link.
            byte[] some = new byte[100000];
            int read = 0;
            while (read < some.length) {
                read += in.read(some, read, some.length - read);
            }
            // A linger time of 0 makes close send a TCP reset instead of a normal end, so the
            // sender's further writes fail.
            raw.setSoLinger(true, 0);
            raw.close();
            // The assistant reports the failure as an update-dialog broadcast with int 2.
            assertTrue(TestDevice.idleUntil(() -> broadcasts(Action.COMM_UPDATE_DIALOG).stream()
                    .anyMatch(update -> update.getIntExtra("_EXTRA_INT", -1) == 2), 10000));
        }
        // No update-dialog broadcast with int 1 may have been sent.
        assertFalse(broadcasts(Action.COMM_UPDATE_DIALOG).stream().anyMatch(update -> update.getIntExtra("_EXTRA_INT", -1) == 1));
    }
}
