package welsazo.nlt.com.welsazo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.util.Size;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import welsazo.nlt.com.welsazo.FakeVideoCodecs;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.model.VideoReceivingProgress;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.model.enums.ConvertionTypes;
import welsazo.nlt.com.welsazo.utils.Utils;

/** The conversion chain: VideoConverterController, ResampleTask, VideoResampler, SoundInjection. */
@RunWith(RobolectricTestRunner.class)
public class VideoConverterControllerTest {

    /**
     * Every broadcast seen so far, in the order sent, kept across polls so that ordering checks
     * can run after the wait ends.
     */
    private final List<Intent> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        FakeVideoCodecs.install();
        // The controller is a shared singleton, so anything still running or queued from an
        // earlier test is cleared before this one adds tasks.
        VideoConverterController.get().stopAll();
        ProjectController.get().createProject("Conversion", 0);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Items 0 and 1 get separate copies of two clips, so deleting or converting one never
        // touches the other.
        ProjectController.get().localProject.getItems().get(0)
                .setVideoPath(TestDevice.copyMedia("clip_a.mp4", new File(dir, "a.mp4")));
        ProjectController.get().localProject.getItems().get(1)
                .setVideoPath(TestDevice.copyMedia("clip_b.mp4", new File(dir, "b.mp4")));
    }

    private void collectEvents() {
        // getBroadcastIntents returns everything sent since the test began. Each poll therefore
        // sees old intents again.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Intent does not override equals, so this is an identity check that skips a broadcast
            // already collected.
            if (!events.contains(intent)) {
                events.add(intent);
            }
        }
    }

    /**
     * Counts finished conversions. Each task ends with one COMM_SOUND_INJECTED broadcast, and the
     * waits below use this count as their done signal.
     */
    private int injected() {
        collectEvents();
        int count = 0;
        for (Intent intent : events) {
            if (Action.COMM_SOUND_INJECTED.name().equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void twoResizeTasksRunInTurnAndEachGetsTheOriginalSound() throws Exception {
        VideoConverterController.get().addTask(0, ConvertionTypes.RESIZE);
        VideoConverterController.get().addTask(1, ConvertionTypes.RESIZE);
        VideoConverterController.get().executeNext();

        // Both tasks are queued but only one executeNext call is made. Reaching 2 means the
        // controller started the second task by itself.
        assertTrue(TestDevice.idleUntil(() -> injected() == 2, 60000));

        List<String> order = new ArrayList<>();
        for (Intent intent : events) {
            if (Action.COMM_VIDEO_CONVERTING_UPDATE.name().equals(intent.getAction())) {
                VideoReceivingProgress progress = (VideoReceivingProgress) intent.getSerializableExtra("_EXTRA_DATA");
                order.add("progress " + progress.getAssistantId());
            } else if (Action.COMM_SOUND_INJECTED.name().equals(intent.getAction())) {
                // -1 when the extra is missing, which would make the get below throw.
                int index = intent.getIntExtra("_EXTRA_INT", -1);
                order.add("injected " + index);
                String converted = intent.getStringExtra("_EXTRA_STRING");
                assertEquals(ProjectController.get().localProject.getItems().get(index).getVideoPathResized(), converted);
                Movie movie = MovieCreator.build(converted);
                List<String> handlers = new ArrayList<>();
                for (Track track : movie.getTracks()) {
                    handlers.add(track.getHandler());
                }
                // "vide" and "soun" are the MP4 handler types of video and sound tracks. Both must
                // be in the output, not only the re-encoded video.
                assertTrue(handlers.contains("vide"));
                assertTrue(handlers.contains("soun"));
            }
        }
        // Tasks run one at a time: task 0 reports progress before it finishes, and task 1 reports
        // progress only after task 0's injection.
        int firstDone = order.indexOf("injected 0");
        assertTrue(order.subList(0, firstDone).contains("progress 0"));
        assertTrue(order.subList(firstDone, order.size()).contains("progress 1"));
        assertTrue(order.indexOf("injected 1") > order.lastIndexOf("progress 1"));
        assertTrue(order.indexOf("progress 1") > firstDone);
    }

    @Test
    public void aSlotWhoseFileIsGoneIsNotReportedConvertedAndTheQueueGoesOn() throws Exception {
        // A file that isn't an MP4 at all already fails through mp4parser's RuntimeException.
        new File(ProjectController.get().localProject.getItems().get(0).getVideoPath()).delete();
        VideoConverterController.get().addTask(0, ConvertionTypes.RESIZE);
        VideoConverterController.get().addTask(1, ConvertionTypes.RESIZE);
        VideoConverterController.get().executeNext();

        // Only slot 1 may be reported, since slot 0's source file was deleted.
        assertTrue(TestDevice.idleUntil(() -> injected() == 1, 60000));
        // Keeps idling 0.5 s so that a late report for slot 0 would still be caught by the loop
        // below.
        TestDevice.idleUntil(() -> false, 500);
        for (Intent intent : events) {
            if (Action.COMM_SOUND_INJECTED.name().equals(intent.getAction())) {
                assertEquals(1, intent.getIntExtra("_EXTRA_INT", -1));
            }
        }
    }

    @Test
    public void stopAllCancelsTheRunningTaskAndDropsTheQueue() throws Exception {
        FakeVideoCodecs.encoderGate = new CountDownLatch(1);
        VideoConverterController.get().addTask(0, ConvertionTypes.RESIZE);
        VideoConverterController.get().addTask(1, ConvertionTypes.RESIZE);
        VideoConverterController.get().executeNext();
        // One configured encoder format means the first task has reached encoding.
        assertTrue(TestDevice.idleUntil(() -> !FakeVideoCodecs.encoderFormats.isEmpty(), 10000));

        VideoConverterController.get().stopAll();
        FakeVideoCodecs.encoderGate.countDown();
        // Gives a cancelled task time to finish or report, had it gone on.
        TestDevice.idleUntil(() -> false, 1500);

        assertEquals(0, injected());
        // Exactly one encoder was configured, so the queued second task never started.
        assertEquals(1, FakeVideoCodecs.encoderFormats.size());
    }

    @Test
    public void outputSizeFollowsTheTypeAndTheSubscription() throws Exception {
        String original = ProjectController.get().localProject.getItems().get(0).getVideoPath();
        VideoConverterController.get().addTask(0, original, null, ConvertionTypes.RESIZE);
        VideoConverterController.get().addTask(1, original, null, ConvertionTypes.FINAL_PRE_RESIZE, new Size(1280, 720));
        // The third task reads a copy placed in its own storage folder, not the project's clip.
        String received = TestDevice.copyMedia("clip_a.mp4", new File(Utils.getStorageDirectory(3) + "received.mp4"));
        VideoConverterController.get().addTask(2, received, null, ConvertionTypes.DECODE_AND_RESIZE);
        VideoConverterController.get().executeNext();

        // Waits for all three encoders and the project-level broadcast. Three formats alone could
        // arrive before the last task has finished.
        assertTrue(TestDevice.idleUntil(() -> FakeVideoCodecs.encoderFormats.size() == 3 && VideoConverterControllerTestIdle(), 60000));

        // Width, height and bit rate per task, in queue order: RESIZE 640x360 at 800000,
        // FINAL_PRE_RESIZE the given 1280x720 at 6000000, DECODE_AND_RESIZE 720x480 at 1000000.
        int[][] expected = {{640, 360, 800000}, {1280, 720, 6000000}, {720, 480, 1000000}};
        for (int i = 0; i < 3; i++) {
            MediaFormat format = FakeVideoCodecs.encoderFormats.get(i);
            assertEquals(expected[i][0], format.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(expected[i][1], format.getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals(expected[i][2], format.getInteger(MediaFormat.KEY_BIT_RATE));
            assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        }
    }

    @Test
    public void keyFrameIntervalIsTheGapBetweenTheFirstSyncSamples() throws Exception {
        String clip = ProjectController.get().localProject.getItems().get(0).getVideoPath();
        // clip_a's first two sync samples are 10 samples apart.
        assertEquals(10, VideoConverterController.get().getKeyFrameInterval(clip));
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "text.mp4");
        java.nio.file.Files.write(text.toPath(), "not a video".getBytes());
        // A file that is not an MP4 gives -1 rather than an exception.
        assertEquals(-1, VideoConverterController.get().getKeyFrameInterval(text.getPath()));
    }

    /**
     * True once the COMM_SOUND_INJECTED_PROJECT broadcast has been seen.
     */
    private boolean VideoConverterControllerTestIdle() {
        collectEvents();
        for (Intent intent : events) {
            if (Action.COMM_SOUND_INJECTED_PROJECT.name().equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
