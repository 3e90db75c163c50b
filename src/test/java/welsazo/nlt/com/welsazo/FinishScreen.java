package welsazo.nlt.com.welsazo;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

import welsazo.nlt.com.welsazo.activity.EditActivity;
import welsazo.nlt.com.welsazo.activity.FinishActivity;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.VideoConverterController;
import welsazo.nlt.com.welsazo.model.VideoPart;

/**
 * A project edited as a user leaves the editor: clips in slots 0 and 2 with their converted
 * copies, cut into a 1 s part of slot 0 and a 2 s part of slot 2, the sound of slot 2.
 */
public final class FinishScreen {

    private FinishScreen() {
    }

    public static ArrayList<VideoPart> prepareProject() throws Exception {
        TestDevice.setUp();
        FakeVideoCodecs.install();
        VideoConverterController.get().stopAll();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ProjectController.get().createProject("Finish", 0);
        String[] clips = {"clip_c.mp4", null, "clip_b.mp4", null};
        for (int slot = 0; slot < clips.length; slot++) {
            if (clips[slot] != null) {
                ProjectController.get().localProject.getItems().get(slot)
                        .setVideoPath(TestDevice.copyMedia(clips[slot], new File(dir, slot + ".mp4")));
                ProjectController.get().localProject.getItems().get(slot).setVideoPathResize(Uri.parse(
                        TestDevice.copyMedia(clips[slot], new File(dir, slot + "_small.mp4"))));
            }
        }
        ArrayList<VideoPart> parts = new ArrayList<>();
        parts.add(new VideoPart(0, 0, 1000));
        parts.add(new VideoPart(2, 1000, 2000));
        return parts;
    }

    /** Opens the finish screen with the parts and waits for its preview. */
    public static ActivityController<FinishActivity> open(ArrayList<VideoPart> parts) {
        Intent intent = new Intent().putExtra(EditActivity.EXTRA_VIDEO_PARTS, parts)
                .putExtra(EditActivity.EXTRA_AUDIO_TRACK_INDEX, 2);
        ActivityController<FinishActivity> controller = Robolectric.buildActivity(FinishActivity.class, intent).setup();
        View play = controller.get().findViewById(R.id.play_image_finish);
        assertTrue(TestDevice.idleUntil(play::isClickable, 20000));
        return controller;
    }
}
