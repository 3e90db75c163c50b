package welsazo.nlt.com.welsazo.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import welsazo.nlt.com.welsazo.controller.MessageUtils.ChatManagerAssistant;
import welsazo.nlt.com.welsazo.controller.MessageUtils.ChatManagerChief;
import welsazo.nlt.com.welsazo.model.VideoReceivingProgress;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.utils.Utils;

/** An assistant's clip going to the director over a loopback socket pair. */
@RunWith(RobolectricTestRunner.class)
public class ClipTransferTest {

    private ServerSocket server;
    private Socket directorEnd;
    private Socket assistantEnd;
    private WiFiP2pService service;

    @Before
    public void setUp() throws IOException {
        TestDevice.setUp();
        server = new ServerSocket(0);
        directorEnd = new Socket("127.0.0.1", server.getLocalPort());
        assistantEnd = server.accept();
        service = new WiFiP2pService();
        service.device = new WifiP2pDevice();
        service.device.deviceAddress = "02:00:00:00:00:02";
        service.instanceName = Core.SERVICE_INSTANCE_ASSISTANT + "two";
        service.index = 2;
        WiFiP2pDirector.get().getDevices().add(service);
    }

    @After
    public void tearDown() throws IOException {
        VideoConverterController.get().stopAll();
        MessageController.get().closeConnections();
        WiFiP2pDirector.get().getDevices().clear();
        directorEnd.close();
        assistantEnd.close();
        server.close();
    }

    private List<Intent> broadcasts(Action action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.name().equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private File[] received() {
        File[] files = new File(Utils.getStorageDirectory(3)).listFiles((dir, name) -> name.startsWith("assistant_"));
        return files == null ? new File[0] : files;
    }

    private void recorded(File video) {
        ReflectionHelpers.setStaticField(RecordController.class, "recordedVideoLink", video.getPath());
    }

    private void startDirector() {
        ChatManagerChief chief = new ChatManagerChief(directorEnd, service);
        MessageController.get().addChatManager(chief);
        new Thread(chief).start();
    }

    @Test
    public void clipArrivesWholeInTheAssistantsSlot() throws Exception {
        File take = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.mp4");
        TestDevice.copyMedia("take_200k.mp4", take);
        recorded(take);
        startDirector();
        new Thread(new ChatManagerAssistant(assistantEnd)).start();

        MessageController.get().sendToAll(MessageController.get().prepareMessage(MessageController.MESSAGE_REQUEST_VIDEO, ""));

        assertTrue(TestDevice.idleUntil(() -> !broadcasts(Action.COMM_PROJECT_VIDEO_RECEIVED).isEmpty(), 10000));
        Intent arrived = broadcasts(Action.COMM_PROJECT_VIDEO_RECEIVED).get(0);
        assertEquals(2, arrived.getIntExtra("_EXTRA_INT", -1));
        assertArrayEquals(Files.readAllBytes(take.toPath()),
                Files.readAllBytes(new File(arrived.getStringExtra("_EXTRA_STRING")).toPath()));
        int last = -1;
        for (Intent part : broadcasts(Action.COMM_PROJ_PART_RECEIVED)) {
            VideoReceivingProgress progress = (VideoReceivingProgress) part.getSerializableExtra("_EXTRA_DATA");
            assertEquals(2, progress.getAssistantId());
            assertTrue(progress.getProgressPrecentage() > last);
            last = progress.getProgressPrecentage();
        }
        assertEquals(100, last);
        assertTrue(TestDevice.idleUntil(() -> broadcasts(Action.COMM_UPDATE_DIALOG).stream()
                .anyMatch(update -> update.getIntExtra("_EXTRA_INT", -1) == 1), 5000));
    }

    @Test
    public void cutTransferLeavesNoFileAndTheAssistantSeesTheFailure() throws Exception {
        startDirector();
        OutputStream toDirector = assistantEnd.getOutputStream();
        toDirector.write(Arrays.copyOf(MessageController.get().prepareVideoMessage(200000), 256));
        toDirector.write(new byte[50000]);
        toDirector.flush();
        assistantEnd.close();

        assertTrue(TestDevice.idleUntil(() -> !WiFiP2pDirector.get().getDevices().contains(service), 5000));
        assertTrue(broadcasts(Action.COMM_PROJECT_VIDEO_RECEIVED).isEmpty());
        assertEquals(0, received().length);

        File big = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.mp4");
        byte[] noise = new byte[16 * 1024 * 1024];
        new Random(1).nextBytes(noise);
        Files.write(big.toPath(), noise);
        recorded(big);
        try (ServerSocket director = new ServerSocket(0);
             Socket assistant = new Socket("127.0.0.1", director.getLocalPort());
             Socket raw = director.accept()) {
            new Thread(new ChatManagerAssistant(assistant)).start();
            raw.getOutputStream().write(Arrays.copyOf(MessageController.get().prepareMessage(MessageController.MESSAGE_REQUEST_VIDEO, ""), 256));
            InputStream in = raw.getInputStream();
            byte[] some = new byte[100000];
            int read = 0;
            while (read < some.length) {
                read += in.read(some, read, some.length - read);
            }
            raw.setSoLinger(true, 0);
            raw.close();
            assertTrue(TestDevice.idleUntil(() -> broadcasts(Action.COMM_UPDATE_DIALOG).stream()
                    .anyMatch(update -> update.getIntExtra("_EXTRA_INT", -1) == 2), 10000));
        }
        assertFalse(broadcasts(Action.COMM_UPDATE_DIALOG).stream().anyMatch(update -> update.getIntExtra("_EXTRA_INT", -1) == 1));
    }
}
