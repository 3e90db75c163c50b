/*
 * Tests the project screen, where videos picked into slots are delivered through
 * MediaStoreProvider registered under the "media" authority. open starts ProjectActivity with a
 * given intent, waits for the grid's adapter and lays out the grid so slot views exist; pick taps
 * a slot's plus button, chooses the popup's first item, checks the picker intent, copies the media
 * file, primes ShadowMediaMetadataRetriever with a frame or, for a corrupt file, an exception, and
 * returns the file's content Uri as the result. The tests cover loading, deleting, saving and
 * reopening a project, reselecting a slot after deletion with a corrupt pick alongside, the error
 * for a missing file, and clearing converted files.
 */
package welsazo.nlt.com.welsazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import welsazo.nlt.com.welsazo.MediaStoreProvider;
import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.model.Project;
import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.utils.Utils;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

/** The 4-slot project screen; picked videos come through the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

    private File dir;

    @Before
    public void setUp() {
        TestDevice.setUp();
        // Registered under "media", the media store's authority, so the Uris from
        // MediaStoreProvider.add resolve to the copied files.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ProjectController.get().initController(RuntimeEnvironment.getApplication());
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static ProjectActivity open(Intent intent) {
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class, intent).setup();
        ProjectActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.grid_project);
        // The adapter is set after setup returns, so layout waits until there is one; the exact
        // 480x800 layout creates the slot views.
        TestDevice.idleUntil(() -> grid.getAdapter() != null, 2000);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return activity;
    }

    private static View plusButton(ProjectActivity activity, int slot) {
        return ((GridView) activity.findViewById(R.id.grid_project)).getChildAt(slot).findViewById(R.id.popup_plus_btn);
    }

    /**
     * Picks a row by index from the most recent popup; the list is laid out first so its rows
     * exist.
     */
    private static void choose(int item) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.popup_list);
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        shadowOf(list).performItemClick(item);
    }

    private void pick(ProjectActivity activity, int slot, String media) throws Exception {
        pick(activity, slot, media, false);
    }

    private void pick(ProjectActivity activity, int slot, String media, boolean corrupt) throws Exception {
        plusButton(activity, slot).performClick();
        choose(0);
        // The picker intent is taken and checked before a result is faked for it.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        String path = TestDevice.copyMedia(media, new File(dir, media));
        // Decoding the first frame is the phone's media framework: the retriever stand-in gets it,
        // or, for a corrupt file, the error it throws.
        if (corrupt) {
            // The exception is keyed by the file's data source, so the activity meets it when it
            // reads that file.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity, Uri.parse(path)),
                    new IllegalArgumentException("setDataSource failed"));
        } else {
            // The 64x48 frame is registered for time 1 of that Uri and stands for the clip's first
            // frame.
            ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse(path), 1L,
                    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        Uri picked = MediaStoreProvider.add(path);
        // Feeding the result with the provider Uri acts as if the user picked that video.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void loadDeleteSaveAndReopenAProject() throws Exception {
        ProjectActivity activity = open(new Intent());
        pick(activity, 0, "clip_a.mp4");
        pick(activity, 2, "clip_b.mp4");
        View edit = activity.findViewById(R.id.edit_image);
        // The edit icon appears once both loaded clips are in place.
        assertTrue(TestDevice.idleUntil(() -> edit.getVisibility() == View.VISIBLE, 5000));

        List<VideoItem> items = ProjectController.get().localProject.getItems();
        assertEquals(new File(dir, "clip_a.mp4").getPath(), items.get(0).getVideoPath());
        // The lengths are those of the two copied clips, 2000 and 3000, within 100.
        assertEquals(2000, items.get(0).getVideoLength(), 100);
        assertEquals(3000, items.get(2).getVideoLength(), 100);

        plusButton(activity, 2).performClick();
        // The popup's second item deletes the slot's video, leaving an empty path.
        choose(1);
        assertEquals("", items.get(2).getVideoPath());

        ((TextView) activity.findViewById(R.id.project_name_edittext)).setText("Trip");
        // The done tick and the popup's first item are run twice, which ends in the "Completed"
        // dialog with one saved project.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.done_tick_image).performClick();
            choose(0);
        }
        assertEquals("Completed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sweet_title)).getText());
        assertEquals(1, ProjectController.get().getSavedProjects().size());

        // The project is reopened by its title alone, through OPEN_PROJECT_EXTRA.
        ProjectActivity reopened = open(new Intent().putExtra(ProjectActivity.OPEN_PROJECT_EXTRA, "Trip"));
        assertEquals("Trip", ((TextView) reopened.findViewById(R.id.project_name_edittext)).getText().toString());
        Project project = ProjectController.get().localProject;
        assertEquals("Trip", project.getTitle());
        assertEquals(new File(dir, "clip_a.mp4").getPath(), project.getItems().get(0).getVideoPath());
        // The deleted slot may come back null or empty, so both are accepted.
        assertTrue(TextUtilsIsEmpty(project.getItems().get(2).getVideoPath()));
        assertEquals(View.VISIBLE, plusButton(reopened, 1).getVisibility());
    }

    @Test
    public void aSlotIsSelectedAgainAfterItsVideoWasDeletedAndACorruptVideoDoesNotStallTheGrid() throws Exception {
        ProjectActivity activity = open(new Intent());
        GridView grid = (GridView) activity.findViewById(R.id.grid_project);
        // The grid measures again once its views are on screen and asks for the first slot anew.
        assertSame(grid.getChildAt(0), grid.getAdapter().getView(0, null, grid));

        pick(activity, 0, "clip_a.mp4");
        // Slot 0 is selected, cleared through the popup's second item and filled again; it must be
        // selectable once more.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        plusButton(activity, 0).performClick();
        choose(1);
        pick(activity, 0, "clip_b.mp4");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(ProjectController.get().localProject.getItems().get(0).isSelected());

        // A corrupt clip in slot 1 must not keep the edit icon from appearing.
        pick(activity, 1, "clip_c.mp4", true);
        View edit = activity.findViewById(R.id.edit_image);
        assertTrue(TestDevice.idleUntil(() -> edit.getVisibility() == View.VISIBLE, 5000));
    }

    /**
     * Null or empty check, accepting either.
     */
    private static boolean TextUtilsIsEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Test
    public void editWithAMissingFileShowsTheError() throws Exception {
        ProjectActivity activity = open(new Intent());
        pick(activity, 0, "clip_a.mp4");
        // The file is deleted after it was picked, so the project now refers to a missing file.
        new File(dir, "clip_a.mp4").delete();

        activity.findViewById(R.id.edit_image).performClick();

        // Edit starts no screen and shows the corrupted-project dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.project_corrupted),
                ((TextView) dialog.findViewById(R.id.sweet_title)).getText());
    }

    @Test
    public void clearConvertedDirectoryDeletesStraysAndRestoresOriginals() throws Exception {
        // The original sits in storage directory 3, and its converted path is derived from it with
        // prepareConvertedPath and filled with a copy.
        String original = TestDevice.copyMedia("clip_a.mp4", new File(Utils.getStorageDirectory(3) + "take.mp4"));
        String converted = Utils.prepareConvertedPath(original, 1, null).toString();
        TestDevice.copyMedia("clip_a.mp4", new File(converted));
        // A file in directory 4 that no project refers to, so clearing must remove it.
        String stray = TestDevice.copyMedia("clip_b.mp4", new File(Utils.getStorageDirectory(4) + "stray_0_prepared_sound.mp4"));
        ProjectController.get().createProject("Converted", 0);
        // Slot 1 points at the converted copy; after clearing, it must point at the original
        // again.
        ProjectController.get().localProject.getItems().get(1).setVideoPath(converted);

        ProjectController.get().clearConvertedDirectory();

        assertFalse(new File(stray).exists());
        assertFalse(new File(converted).exists());
        assertEquals(original, ProjectController.get().localProject.getItems().get(1).getVideoPath());
    }
}
