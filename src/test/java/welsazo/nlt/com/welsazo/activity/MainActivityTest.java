/*
 * Tests the start screen's list of projects, which are stored through Hawk under
 * ProjectController.SAVED_PROJECTS_KEY. setUp stores "Beach", whose slot 0 holds a copied clip,
 * and "Concert", whose slot 1 points at a file that was never written, then starts MainActivity
 * and lays the list out. The tests check that a tap opens an intact project and warns about the
 * broken one, that each row shows its own project's cover across refreshes and reordering, that a
 * long press deletes just one project, that each button opens its screen with the right instance
 * code, and that the splash screen converts a project list stored as a JSON string.
 */
package welsazo.nlt.com.welsazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.model.Project;
import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Project kept = new Project("Beach", Arrays.asList(
                new VideoItem(), new VideoItem(), new VideoItem(), new VideoItem()));
        kept.getItems().get(0).setVideoPath(TestDevice.copyMedia("clip_a.mp4", new File(dir, "a.mp4")));
        Project broken = new Project("Concert", Arrays.asList(
                new VideoItem(), new VideoItem(), new VideoItem(), new VideoItem()));
        // gone.mp4 is never created, so Concert refers to a missing file.
        broken.getItems().get(1).setVideoPath(new File(dir, "gone.mp4").getPath());
        Hawk.put(ProjectController.SAVED_PROJECTS_KEY, Arrays.asList(kept, broken));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.main_projects_list);
        // A zero measure spec is UNSPECIFIED; the layout call then fixes the list at 480x800 so
        // its rows exist.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void tapOpensAProjectWhoseFilesExistAndWarnsOfAMissingOne() {
        shadowOf(list).performItemClick(0);
        // Row 0 is Beach, whose only file exists, so ProjectActivity opens with its title as the
        // extra.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Beach", opened.getStringExtra(ProjectActivity.OPEN_PROJECT_EXTRA));

        shadowOf(list).performItemClick(1);
        // Tapping Concert starts nothing and shows the corrupted-project dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.project_corrupted),
                ((TextView) dialog.findViewById(R.id.sweet_title)).getText());
    }

    private static Project withCover(String title, int color, File dir) throws Exception {
        Project project = new Project(title);
        // A color of 0 means no cover, so that project keeps empty slots and shows the
        // placeholder.
        if (color != 0) {
            // The 8x8 PNG filled with the color becomes both the video path and the cover of slot
            // 0, so a row's first pixel tells which project it shows.
            File cover = new File(dir, title + ".png");
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(cover)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            project.getItems().get(0).setVideoPath(cover.getPath());
            project.getItems().get(0).setBitmapCover(cover.getPath());
        }
        return project;
    }

    /**
     * The list is laid out again so the rows reflect the adapter's current data; a drawable that
     * is not a BitmapDrawable fails the cast.
     */
    private int coverShown(int row) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ImageView image = (ImageView) list.getChildAt(row).findViewById(R.id.item_video_preview_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Native graphics keeps real pixels, so the color survives the PNG round trip and can be read
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachRowShowsItsOwnProjectsCover() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Project plain = withCover("Plain", 0, dir);
        Project red = withCover("Red", Color.RED, dir);
        Project blue = withCover("Blue", Color.BLUE, dir);
        Hawk.put(ProjectController.SAVED_PROJECTS_KEY, Arrays.asList(plain, red, blue));
        activity.refreshList();
        assertEquals(Color.BLUE, coverShown(2));
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        assertEquals(Color.RED, coverShown(1));

        // The saved list comes back in another order, as saving a project moves it to the end.
        Hawk.put(ProjectController.SAVED_PROJECTS_KEY, Arrays.asList(blue, plain, red));
        activity.refreshList();
        // With the order Blue, Plain, Red, row 2 shows red and row 1 the placeholder, so no row
        // keeps the cover of the project it showed before.
        assertEquals(Color.RED, coverShown(2));
        int placeholder = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.cover_placeholder)).getBitmap().getPixel(0, 0);
        assertEquals(placeholder, coverShown(1));
    }

    @Test
    public void longPressDeletesOnlyThatProject() {
        // A long press on row 0 targets Beach; confirming must leave only Concert, both in the
        // list and in storage.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sweet_confirm).performClick();

        assertEquals(1, list.getAdapter().getCount());
        List<Project> stored = ProjectController.get().getSavedProjects();
        assertEquals(1, stored.size());
        assertEquals("Concert", stored.get(0).getTitle());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        // Each route is button id, expected activity and expected "_INSTANCE_CODE_KEY" value,
        // where -1 means the extra is absent because it is getIntExtra's default.
        Object[][] routes = {
                {R.id.main_new_project_btn, ProjectActivity.class, -1},
                {R.id.main_director_btn, CameraActivity.class, 1126},
                {R.id.main_assistant_btn, CameraActivity.class, 1125},
                {R.id.main_settings_btn, SettingsActivity.class, -1},
                {R.id.main_pro_btn, PurchaseActivity.class, -1},
        };
        for (Object[] route : routes) {
            activity.findViewById((Integer) route[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each button is checked
            // against its own intent.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) route[1]).getName(), opened.getComponent().getClassName());
            assertEquals(route[2], opened.getIntExtra("_INSTANCE_CODE_KEY", -1));
        }
    }

    @Test
    public void splashMigratesAnOldStringProjectListOnce() {
        // Without a VERSION key and with the list saved as a JSON string, the splash screen has to
        // convert the list.
        Hawk.delete("VERSION");
        Hawk.put(ProjectController.SAVED_PROJECTS_KEY, new Gson().toJson(Arrays.asList(new Project("Old"))));
        // The static flag is cleared so the splash screen runs its start-up work again in this
        // test.
        SplashActivity.isShown = false;

        Robolectric.buildActivity(SplashActivity.class).setup();

        List<Project> migrated = ProjectController.get().getSavedProjects();
        assertNotNull(migrated);
        assertEquals("Old", migrated.get(0).getTitle());
        // After conversion the list reads back as Project objects and VERSION holds 10.
        assertEquals(Integer.valueOf(10), Hawk.get("VERSION"));
    }
}
