/*
 * Tests the finish screen and the VideoCreator it builds on, with media scanning replaced by
 * MediaScannerStandIn. Each test gets parts from FinishScreen.prepareProject and remembers the
 * clip in slot 2 as clipB; track reads an MP4 with mp4parser and returns its first track with the
 * wanted handler, "vide" or "soun", or null when there is none. The tests check that the
 * low-resolution preview has the expected path and length and carries clipB's sound unchanged,
 * that VideoCreator gives null for an unreadable clip and a video without sound for a soundless
 * one, and the resolution popup and camera-roll save.
 */
package welsazo.nlt.com.welsazo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import welsazo.nlt.com.welsazo.FinishScreen;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.MediaScannerStandIn;
import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.VideoCreator;
import welsazo.nlt.com.welsazo.controller.VideoUtills.MediaHelper;
import welsazo.nlt.com.welsazo.model.VideoPart;
import welsazo.nlt.com.welsazo.utils.Utils;

/** The finish screen: preview, resolution, share menu and the camera-roll save. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class FinishActivityTest {

    private ArrayList<VideoPart> parts;
    private String clipB;

    @Before
    public void setUp() throws Exception {
        MediaScannerStandIn.reset();
        parts = FinishScreen.prepareProject();
        clipB = ProjectController.get().localProject.getItems().get(2).getVideoPath();
    }

    private static Track track(String path, String handler) throws Exception {
        Movie movie = MovieCreator.build(path);
        for (Track track : movie.getTracks()) {
            if (handler.equals(track.getHandler())) {
                return track;
            }
        }
        // A null result is what the tests use to assert that a file has no track of that kind.
        return null;
    }

    @Test
    public void previewIsMadeOfThePartsUnderTheChosenSoundAndPlays() throws Exception {
        FinishActivity activity = FinishScreen.open(parts).get();

        String preview = Utils.getStorageDirectory(1) + Utils.getLowRezFileName();
        assertEquals(preview, shadowOf((android.widget.VideoView) activity.findViewById(R.id.finish_video_view)).getVideoPath());
        // The preview should last about 3000, within 300 either way.
        assertEquals(3000, MediaHelper.GetDuration(Uri.parse(preview)), 300);
        // The first sound sample of the preview is compared byte for byte with clipB's first one;
        // if equal, the preview's sound came from that clip unchanged.
        byte[] firstSound = new byte[(int) track(preview, "soun").getSamples().get(0).remaining()];
        java.nio.ByteBuffer made = track(preview, "soun").getSamples().get(0).asByteBuffer();
        // Rewinding sets the position to 0 so the bulk get copies from the start of the sample.
        made.rewind();
        made.get(firstSound);
        byte[] chosen = new byte[firstSound.length];
        java.nio.ByteBuffer source = track(clipB, "soun").getSamples().get(0).asByteBuffer();
        source.rewind();
        // The copy is sized to the preview's sample, so a shorter source sample would end the test
        // with a BufferUnderflowException.
        source.get(chosen);
        assertArrayEquals(chosen, firstSound);
        activity.findViewById(R.id.play_image_finish).performClick();
        assertTrue(((android.widget.VideoView) activity.findViewById(R.id.finish_video_view)).isPlaying());
    }

    @Test
    public void anUnreadableClipGivesNoVideoAndASoundlessChosenClipASilentOne() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String out = new File(dir, "out.mp4").getPath();
        String gone = new File(dir, "gone.mp4").getPath();
        // The path list is indexed by slot: slot 0 is clipB and slot 2 a file that was never
        // written, and the missing file makes createVideo return null.
        assertNull(new VideoCreator(new ArrayList<>(Arrays.asList(clipB, null, gone, null)), parts, out, 2).createVideo());

        String silent = TestDevice.copyMedia("take_200k.mp4", new File(dir, "silent.mp4"));
        // A single part taken from slot 2, whose clip has no sound, still gives a video track but
        // no sound track.
        File made = new VideoCreator(new ArrayList<>(Arrays.asList(null, null, silent, null)),
                new ArrayList<>(Arrays.asList(new VideoPart(2, 0, 1000))), out, 2).createVideo();
        assertNotNull(track(made.getPath(), "vide"));
        assertNull(track(made.getPath(), "soun"));
    }

    @Test
    public void cameraRollSaveRegistersTheFinishedVideoAndSaysSo() throws Exception {
        FinishActivity activity = FinishScreen.open(parts).get();

        activity.findViewById(R.id.share_image_finish).performClick();
        // The share button opens a popup of resolutions; the list is laid out by hand so its rows
        // exist.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView resolutions = (ListView) popup.getContentView().findViewById(R.id.popup_list);
        resolutions.measure(0, 0);
        resolutions.layout(0, 0, 400, 400);
        // Row 1 must be selectable and row 2 not; choosing row 1 brings up the share menu.
        assertTrue(resolutions.getChildAt(1).isEnabled());
        assertTrue(!resolutions.getChildAt(2).isEnabled());
        shadowOf(resolutions).performItemClick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_menu).getVisibility());

        GridView shareMenu = (GridView) activity.findViewById(R.id.share_menu_list);
        // Item 4 of the share menu starts the camera-roll save.
        shareMenu.performItemClick(null, 4, 4);
        // The video saved is the one resized to the chosen resolution.
        String finished = Utils.prepareConvertedPath(Utils.getStorageDirectory(1) + Utils.getFinishedVideoName(), -1, null).toString();
        assertTrue(TestDevice.idleUntil(() -> MediaScannerStandIn.scanned.contains(finished), 60000));
        assertTrue(track(finished, "vide") != null);

        MediaScannerStandIn.answerLast(Uri.parse("content://media/external/video/media/7"));
        assertTrue(TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null && "Video Saved".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sweet_content)).getText().toString()), 5000));
    }
}
