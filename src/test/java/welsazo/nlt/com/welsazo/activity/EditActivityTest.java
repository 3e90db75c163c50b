/*
 * Drives the editor screen under Robolectric against a new project whose slots 0 and 2 hold copied
 * clips while the other slots stay empty. setUp clears state left by earlier tests, builds the
 * project, starts the activity and gives the grid a fixed 480x800 layout so its slot views exist.
 * convertAndPrepare waits until both clips are converted and clickable, then fires each slot
 * player's prepared listener with a fresh MediaPlayer kept in players, so later checks can read
 * its volume. The tests cover how parts are laid end to end, cutting between clips while playing
 * and handing off to the finish screen, keeping slot views, and the audio pager's muting.
 */
package welsazo.nlt.com.welsazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import welsazo.nlt.com.welsazo.FakeVideoCodecs;
import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.adapter.EditVideoGridAdapter;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.VideoConverterController;
import welsazo.nlt.com.welsazo.controller.VideoPartsController;
import welsazo.nlt.com.welsazo.model.VideoPart;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.widget.Player;

/**
 * The editor. Playing video is the phone's media framework: the test tells each player, through
 * Robolectric's VideoView stand-in, that it is prepared, with a stand-in MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private EditActivity activity;
    private GridView grid;
    /**
     * Indexed by grid slot; convertAndPrepare fills entries 0 and 2 only, so the others stay null.
     */
    private final MediaPlayer[] players = new MediaPlayer[4];

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        FakeVideoCodecs.install();
        // The converter singleton and the static playing flag outlive a single test, so pending
        // conversions are stopped and the flag cleared before the new project exists.
        VideoConverterController.get().stopAll();
        VideoPartsController.isPlaying = false;
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ProjectController.get().createProject("Edit", 0);
        // Only slots 0 and 2 get clips, which is why the views with ids 0 and 2 are the ones the
        // tests click and prepare.
        ProjectController.get().localProject.getItems().get(0)
                .setVideoPath(TestDevice.copyMedia("clip_a.mp4", new File(dir, "a.mp4")));
        ProjectController.get().localProject.getItems().get(2)
                .setVideoPath(TestDevice.copyMedia("clip_b.mp4", new File(dir, "b.mp4")));

        activity = Robolectric.buildActivity(EditActivity.class).setup().get();
        grid = (GridView) activity.findViewById(R.id.edit_project_grid);
        // The adapter arrives after setup returns, so the grid is measured only once it has one.
        TestDevice.idleUntil(() -> grid.getAdapter() != null, 2000);
        // Nothing lays the grid out on its own here; an exact 480x800 measure and layout creates
        // the child views that player and the tests reach through getChildAt.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    /**
     * Valid only after the grid layout in setUp, and only for a slot whose child view exists.
     */
    private Player player(int slot) {
        return (Player) grid.getChildAt(slot).findViewById(R.id.edit_video_view);
    }

    /** Waits for both clips to be converted, then lets their players report prepared. */
    private void convertAndPrepare() {
        // Slot 2's resized file must exist on disk, slot 0 must have a resized path, and both clip
        // views must be clickable before a player can be prepared.
        assertTrue(TestDevice.idleUntil(() -> ProjectController.get().localProject.getItems().get(2).getVideoPathResized() != null
                && new File(ProjectController.get().localProject.getItems().get(2).getVideoPathResized()).exists()
                && ProjectController.get().localProject.getItems().get(0).getVideoPathResized() != null
                && activity.findViewById(0).isClickable() && activity.findViewById(2).isClickable(), 60000));
        for (int slot : new int[]{0, 2}) {
            players[slot] = new MediaPlayer();
            // The shadow holds the prepared listener the activity set on the VideoView; calling it
            // stands for the media framework finishing preparation.
            shadowOf(player(slot)).getOnPreparedListener().onPrepared(players[slot]);
        }
        View pager = activity.findViewById(R.id.select_audio_view_pager);
        // The audio pager is expected to appear only after both players report prepared.
        assertTrue(TestDevice.idleUntil(() -> pager.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void partsLieBackToBackAndAPartOf200msIsRefused() {
        VideoPartsController parts = new VideoPartsController((EditVideoGridAdapter) grid.getAdapter(), "test");
        parts.prepareInitPart();
        // Added with third arguments 1500 and 2500; getConvertedParts gives start times 0 and
        // 1500, so the second part starts where the first one ends.
        parts.getParts().add(new VideoPart(0, 500000L, 1500));
        parts.getParts().add(new VideoPart(2, 900000L, 2500));
        ArrayList<VideoPart> laidOut = parts.getConvertedParts();
        assertEquals(0, laidOut.get(0).getStartTS());
        assertEquals(1500, laidOut.get(1).getStartTS());

        // A part begun by initPart and saved at once is refused, and the list keeps its two parts.
        parts.initPart();
        assertFalse(parts.savePart());
        assertEquals(2, parts.getParts().size());
    }

    /** Threads of scheduled executors, such as the one that moves the editor's seek bar. */
    private static long timerThreads() {
        // An idle worker waits inside ScheduledThreadPoolExecutor$DelayedWorkQueue, whose class
        // name matches too, so idle timer threads are counted.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().contains("ScheduledThreadPoolExecutor"))).count();
    }

    @Test
    public void cuttingBetweenCamerasWhilePlayingHandsThePartsToFinish() throws Exception {
        convertAndPrepare();
        // The count is taken before playing so the final check can tell whether play started a
        // timer thread that was never ended.
        long threadsBefore = timerThreads();

        activity.findViewById(R.id.edit_activity_play_button).performClick();
        assertTrue(VideoPartsController.isPlaying);
        // Real time passes before the cut and before done, so each of the two parts recorded has a
        // length.
        Thread.sleep(300);
        activity.findViewById(2).performClick();
        Thread.sleep(300);
        activity.findViewById(R.id.done_image_edit).performClick();

        Intent finish = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<VideoPart> parts = (ArrayList<VideoPart>) finish.getSerializableExtra(EditActivity.EXTRA_VIDEO_PARTS);
        assertEquals(2, parts.size());
        assertEquals(0, parts.get(0).getSourceID());
        assertEquals(2, parts.get(1).getSourceID());
        // The second part starts at the first part's duration, so the cut leaves no gap or
        // overlap.
        assertEquals(parts.get(0).getDuration(), parts.get(1).getStartTS());
        // The pager was never moved, so the first page's track, index 0, is the one handed on.
        assertEquals(0, finish.getIntExtra(EditActivity.EXTRA_AUDIO_TRACK_INDEX, -1));
        // Stopping ends the seek bar's timer thread along with its task.
        assertTrue(TestDevice.idleUntil(() -> timerThreads() == threadsBefore, 2000));
    }

    @Test
    public void aSlotKeepsItsViewAndOnlyTheAppCanHandTheEditorAConvertedClip() throws Exception {
        // The grid measures again once its views are on screen and asks for the first slot anew.
        assertSame(grid.getChildAt(0), grid.getAdapter().getView(0, null, grid));

        // Registering the package lets createPackageContext succeed, so the broadcast goes out
        // from a context that is not the app's own.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent(Action.COMM_SOUND_INJECTED.name())
                        .putExtra("_EXTRA_STRING", "/sdcard/other.mp4").putExtra("_EXTRA_INT", 0));
        // Idling the main looper delivers the broadcast to any receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a null resized path into "null", so the check also passes when
        // nothing was ever set.
        assertFalse(String.valueOf(ProjectController.get().localProject.getItems().get(0).getVideoPathResized())
                .contains("other.mp4"));
    }

    @Test
    public void audioPagerUnmutesOnlyTheChosenClip() {
        convertAndPrepare();
        ShadowMediaPlayer first = shadowOf(players[0]);
        ShadowMediaPlayer third = shadowOf(players[2]);
        // After preparation the first clip plays with sound and slot 2's clip is muted.
        assertEquals(1f, first.getLeftVolume(), 0.01f);
        assertEquals(0f, third.getLeftVolume(), 0.01f);

        ((ViewPager) activity.findViewById(R.id.select_audio_view_pager)).setCurrentItem(1);

        // Page 1 is the second loaded clip, which sits in slot 2 because slot 1 is empty; choosing
        // it swaps the two volumes and moves the microphone button to that slot.
        assertEquals(0f, first.getLeftVolume(), 0.01f);
        assertEquals(1f, third.getLeftVolume(), 0.01f);
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.microphone_btn).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.microphone_btn).getVisibility());
    }
}
