/*
 * Runs CameraActivity as director (instance code 1126) or assistant (1125) in a landscape
 * configuration and records short takes. setUp sets up the project controller and gives the
 * microphone a sine tone, so the recorder has sound to encode. open builds the screen and
 * dismisses any start-up dialog, and recordAndStop records a take as director under storage
 * directory 3. The tests check the take's name and the save dialog, an assistant driven by framed
 * director messages over a loopback socket, discard telling a connected assistant, the forced stop
 * of unpaid recording after a minute, and saving into a project's first slot.
 */
package welsazo.nlt.com.welsazo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.activity.CameraActivity;
import welsazo.nlt.com.welsazo.activity.ProjectActivity;
import welsazo.nlt.com.welsazo.controller.MessageUtils.ChatManagerAssistant;
import welsazo.nlt.com.welsazo.controller.MessageUtils.ChatManagerChief;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;
import welsazo.nlt.com.welsazo.utils.Utils;

/**
 * The director records. The microphone is the phone's: Robolectric's AudioRecord stand-in gives it
 * a tone. Frames drawn on the encoder's input surface exist only on a phone (GL and the surface
 * encoder are devices), so here the file holds what the sound encoder gave the muxer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class RecordControllerTest {

    /**
     * Set by open for each test.
     */
    private ActivityController<CameraActivity> screen;
    private CameraActivity activity;

    @Before
    public void setUp() {
        TestDevice.setUp();
        TestDevice.runCameraTest();
        // The project controller is set up here so that the save test can read localProject
        // afterwards.
        ProjectController.get().initController(RuntimeEnvironment.getApplication());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The phase carries over between reads, so successive buffers join without a jump in
            // the wave.
            private short phase;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Writes whole 16-bit samples only: the loop stops when fewer than two bytes
                // remain. The indexed putShort writes at byte offset i without moving the buffer's
                // position.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    // The phase advances 1/10 radian per sample, and the amplitude of 8000 stays
                    // well inside the short range of ±32767.
                    buffer.putShort(i, (short) (Math.sin(phase++ / 10.0) * 8000));
                }
                // Reports the even number of bytes actually filled; for a request of 1001 bytes it
                // returns 1000.
                return sizeInBytes - sizeInBytes % 2;
            }
        });
    }

    /** Opens the camera screen as director (1126) or assistant (1125), past the free-version dialog. */
    private void open(int instanceCode) {
        // The role travels in the _INSTANCE_CODE_KEY extra.
        screen = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("_INSTANCE_CODE_KEY", instanceCode)).setup();
        activity = screen.get();
        // Idling first lets a dialog shown during start-up exist before it is dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    private String recordAndStop() throws Exception {
        open(1126);
        // Records for about 500 ms through TestDevice and returns the take's path, which must lie
        // in storage directory 3.
        String recorded = TestDevice.recordTake(activity, 500);
        assertTrue(recorded.startsWith(Utils.getStorageDirectory(3)));
        return recorded;
    }

    @Test
    public void startThenStopLeavesTheNamedFileAndTheSaveDialog() throws Exception {
        String recorded = recordAndStop();

        assertTrue(new File(recorded).length() > 0);
        // Thirty-six uppercase hex digits and dashes: the shape of an uppercase UUID.
        assertTrue(new File(recorded).getName().matches("[0-9A-F-]{36}\\.mp4"));
        Dialog save = ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        assertEquals(View.VISIBLE, save.findViewById(R.id.save_dialog_local_project).getVisibility());
    }

    /** The director's message, framed as its link sends it. */
    private static void tell(OutputStream director, int code, String data) throws IOException {
        // Pads the prepared message with zeros to the fixed 256-byte frame that the links read.
        director.write(Arrays.copyOf(MessageController.get().prepareMessage(code, data), 256));
    }

    @Test
    public void assistantRecordsNamesAndDeletesItsTakeAsTheDirectorSays() throws Exception {
        open(1125);
        // The recorder is a private field of the activity, read by reflection so the test can poll
        // isRecording.
        RecordController recorder = ReflectionHelpers.getField(activity, "recordController");
        // The test writes as director on one socket, while ChatManagerAssistant reads the other
        // end on its own thread.
        try (ServerSocket server = new ServerSocket(0);
             Socket director = new Socket("127.0.0.1", server.getLocalPort());
             Socket assistant = server.accept()) {
            new Thread(new ChatManagerAssistant(assistant)).start();
            OutputStream out = director.getOutputStream();

            // The start message carries a System.nanoTime value as its data.
            tell(out, MessageController.MESSAGE_START, String.valueOf(System.nanoTime()));
            assertTrue(TestDevice.idleUntil(recorder::isRecording, 5000));
            // The stop message's data names the take: TAKE-1 becomes TAKE-1.mp4 in storage
            // directory 3.
            tell(out, MessageController.MESSAGE_STOP, "TAKE-1");
            assertTrue(TestDevice.idleUntil(() -> !recorder.isRecording(), 5000));
            String take = RecordController.getRecordedVideoLink();
            assertEquals(Utils.getStorageDirectory(3) + "TAKE-1.mp4", take);
            assertTrue(new File(take).exists());
            // The delete message removes the named file; the test waits up to 5000 ms for it to
            // go.
            tell(out, MessageController.MESSAGE_DELETE_RECORDED, "");
            assertTrue(TestDevice.idleUntil(() -> !new File(take).exists(), 5000));

            // A take that the director's leaving stops keeps a name of its own.
            tell(out, MessageController.MESSAGE_START, String.valueOf(System.nanoTime()));
            assertTrue(TestDevice.idleUntil(recorder::isRecording, 5000));
            // A stop caused by the director disconnecting gives the file a name different from
            // TAKE-1's, and that file must exist.
            tell(out, MessageController.MESSAGE_DIRECTOR_DISCONNECTING, "");
            assertTrue(TestDevice.idleUntil(() -> !recorder.isRecording(), 5000));
            assertNotEquals(take, RecordController.getRecordedVideoLink());
            assertTrue(new File(RecordController.getRecordedVideoLink()).exists());
        }
    }

    @Test
    public void discardDeletesTheFileAndTellsTheAssistants() throws Exception {
        try (ServerSocket server = new ServerSocket(0);
             Socket director = new Socket("127.0.0.1", server.getLocalPort());
             Socket assistant = server.accept()) {
            // Closes any earlier links and registers a chief on the director end, so the discard's
            // delete message goes out over this socket.
            MessageController.get().closeConnections();
            MessageController.get().addChatManager(new ChatManagerChief(director, new WiFiP2pService()));
            String recorded = recordAndStop();

            ShadowDialog.getLatestDialog().findViewById(R.id.save_dialog_discard).performClick();

            assertFalse(new File(recorded).exists());
            // The 5000 ms read timeout turns a missing message into a failed read rather than a
            // hang.
            assistant.setSoTimeout(5000);
            InputStream in = assistant.getInputStream();
            String received = "";
            // Skips any other frames until one starts with the delete code followed by a
            // semicolon.
            while (!received.startsWith(MessageController.MESSAGE_DELETE_RECORDED + ";")) {
                received = SessionTest.readFrame(in);
            }
        } finally {
            MessageController.get().closeConnections();
        }
    }

    @Test
    public void unpaidRecordingIsForcedToStopAfterAMinute() throws Exception {
        // The running time counts from 00:00 in a time zone half an hour off the hour too.
        TimeZone zone = TimeZone.getDefault();
        // The screen opens under a UTC+5:30 zone, and the default zone is restored in finally so
        // that later tests get the original one.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            open(1126);
        } finally {
            TimeZone.setDefault(zone);
        }
        View start = activity.findViewById(R.id.buttonStartVideo);
        start.performClick();
        TextView timer = (TextView) activity.findViewById(R.id.timer_duration_tv);
        assertTrue(TestDevice.idleUntil(() -> !"00:00".equals(timer.getText().toString()), 6000));
        // The first change away from 00:00 must be exactly one second.
        assertEquals("00:01", timer.getText().toString());

        // Advances the main looper's clock by 60 seconds, past the unpaid limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        // The forced stop shows the save dialog, recognized by its local-project button, and
        // leaves the recorded file in place.
        assertTrue(TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.save_dialog_local_project) != null, 5000));
        assertTrue(new File(RecordController.getRecordedVideoLink()).exists());
    }

    @Test
    public void saveToProjectPutsTheRecordingInSlotZero() throws Exception {
        String recorded = recordAndStop();

        // Saving to the local project starts ProjectActivity; the project is checked only after
        // that activity has been built from the same intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.save_dialog_local_project).performClick();
        Intent project = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), project.getComponent().getClassName());
        Robolectric.buildActivity(ProjectActivity.class, project).setup();

        // The take becomes item 0's video path, and projectFlag reads 1.
        assertEquals(recorded, ProjectController.get().localProject.getItems().get(0).getVideoPath());
        assertEquals(1, ProjectController.get().projectFlag);
    }
}
