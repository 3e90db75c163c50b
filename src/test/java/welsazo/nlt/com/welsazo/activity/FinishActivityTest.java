package welsazo.nlt.com.welsazo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import welsazo.nlt.com.welsazo.FakeVideoCodecs;
import welsazo.nlt.com.welsazo.MediaScannerStandIn;
import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.VideoConverterController;
import welsazo.nlt.com.welsazo.controller.VideoCreator;
import welsazo.nlt.com.welsazo.controller.VideoUtills.MediaHelper;
import welsazo.nlt.com.welsazo.iab.IabHelper;
import welsazo.nlt.com.welsazo.model.VideoPart;
import welsazo.nlt.com.welsazo.utils.Utils;

/** The finish screen: preview, resolution, share menu and the camera-roll save. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class FinishActivityTest {

    private String clipC;
    private String clipB;
    private final ArrayList<VideoPart> parts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        FakeVideoCodecs.install();
        MediaScannerStandIn.reset();
        VideoConverterController.get().stopAll();
        VideoCreator.brokenKeyFrame = false;
        Core.iabHelper = new IabHelper(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        clipC = TestDevice.copyMedia("clip_c.mp4", new File(dir, "c.mp4"));
        clipB = TestDevice.copyMedia("clip_b.mp4", new File(dir, "b.mp4"));
        ProjectController.get().createProject("Finish", 0);
        ProjectController.get().localProject.getItems().get(0).setVideoPath(clipC);
        ProjectController.get().localProject.getItems().get(0).setVideoPathResize(Uri.parse(
                TestDevice.copyMedia("clip_c.mp4", new File(dir, "c_small.mp4"))));
        ProjectController.get().localProject.getItems().get(2).setVideoPath(clipB);
        ProjectController.get().localProject.getItems().get(2).setVideoPathResize(Uri.parse(
                TestDevice.copyMedia("clip_b.mp4", new File(dir, "b_small.mp4"))));
        parts.add(new VideoPart(0, 0, 1000));
        parts.add(new VideoPart(2, 1000, 2000));
    }

    private static Track track(String path, String handler) throws Exception {
        Movie movie = MovieCreator.build(path);
        for (Track track : movie.getTracks()) {
            if (handler.equals(track.getHandler())) {
                return track;
            }
        }
        return null;
    }

    @Test
    public void creatorAppendsThePartsUnderTheChosenSound() throws Exception {
        String out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "made.mp4").getPath();
        VideoCreator creator = new VideoCreator(new ArrayList<>(Arrays.asList(clipC, "", clipB, "")), parts, out, 2);

        creator.createVideo();

        Track video = track(out, "vide");
        long videoMs = 0;
        for (com.coremedia.iso.boxes.TimeToSampleBox.Entry entry : video.getDecodingTimeEntries()) {
            videoMs += entry.getCount() * entry.getDelta() * 1000 / video.getTrackMetaData().getTimescale();
        }
        assertEquals(3000, videoMs, 200);
        byte[] firstSound = new byte[(int) track(out, "soun").getSamples().get(0).remaining()];
        java.nio.ByteBuffer made = track(out, "soun").getSamples().get(0).asByteBuffer();
        made.rewind();
        made.get(firstSound);
        byte[] chosen = new byte[firstSound.length];
        java.nio.ByteBuffer source = track(clipB, "soun").getSamples().get(0).asByteBuffer();
        source.rewind();
        source.get(chosen);
        assertArrayEquals(chosen, firstSound);
    }

    private FinishActivity open() {
        Intent intent = new Intent().putExtra(EditActivity.EXTRA_VIDEO_PARTS, parts)
                .putExtra(EditActivity.EXTRA_AUDIO_TRACK_INDEX, 2);
        FinishActivity activity = Robolectric.buildActivity(FinishActivity.class, intent).setup().get();
        View play = activity.findViewById(R.id.play_image_finish);
        assertTrue(TestDevice.idleUntil(play::isClickable, 20000));
        return activity;
    }

    @Test
    public void previewIsMountedFromTheConvertedClipsAndPlays() throws Exception {
        FinishActivity activity = open();

        String preview = Utils.getStorageDirectory(1) + Utils.getLowRezFileName();
        assertEquals(preview, shadowOf((android.widget.VideoView) activity.findViewById(R.id.finish_video_view)).getVideoPath());
        assertEquals(3000, MediaHelper.GetDuration(Uri.parse(preview)), 300);
        activity.findViewById(R.id.play_image_finish).performClick();
        assertTrue(((android.widget.VideoView) activity.findViewById(R.id.finish_video_view)).isPlaying());
    }

    @Test
    public void cameraRollSaveRegistersTheFinishedVideoAndSaysSo() throws Exception {
        FinishActivity activity = open();

        activity.findViewById(R.id.share_image_finish).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView resolutions = (ListView) popup.getContentView().findViewById(R.id.popup_list);
        resolutions.measure(0, 0);
        resolutions.layout(0, 0, 400, 400);
        assertTrue(resolutions.getChildAt(1).isEnabled());
        assertTrue(!resolutions.getChildAt(2).isEnabled());
        shadowOf(resolutions).performItemClick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_menu).getVisibility());

        GridView shareMenu = (GridView) activity.findViewById(R.id.share_menu_list);
        shareMenu.performItemClick(null, 4, 4);
        String finished = Utils.getStorageDirectory(1) + Utils.getFinishedVideoName();
        assertTrue(TestDevice.idleUntil(() -> MediaScannerStandIn.scanned.contains(finished), 60000));
        assertTrue(track(finished, "vide") != null);

        MediaScannerStandIn.answerLast(Uri.parse("content://media/external/video/media/7"));
        assertTrue(TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null && "Video Saved".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sweet_content)).getText().toString()), 5000));
    }
}
