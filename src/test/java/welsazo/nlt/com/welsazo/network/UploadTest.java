/*
 * Uploads camera takes to a local UploadServer on port 18089, which accepts user "director" with
 * password "secret" and stores parts in a fresh temp folder, then checks that the file it joins
 * matches the recorded bytes. Each test builds CameraActivity with an instance code (1126 for the
 * director screen, 1125 for the assistant), opens the login dialog over a take's save dialog, and
 * polls until the server has a file under the project id of the session the app opened. setUp
 * prepares the device and starts the server. tearDown stops the server so the port is free for the
 * next test.
 */
package welsazo.nlt.com.welsazo.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import uploadserver.UploadServer;
import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.activity.CameraActivity;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.RecordController;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.service.DialogService;

/**
 * Upload to the MA service, against the stand-in server in stubs/ on this machine (the tests'
 * welsazo.upload.server setting points there). Upload is for subscribers only, and the purchase
 * check stays: these tests start where the flow begins behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class UploadTest {
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        TestDevice.runCameraTest();
        // The port and credentials must match what logIn types and where the app's upload setting
        // points; a new temp folder keeps earlier tests' files out.
        server = new UploadServer(18089, "director", "secret", Files.createTempDirectory("uploads").toFile());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume; the idle wait never succeeds,
     * so it just runs the looper for 200 ms to let start-up work finish.
     */
    private static ActivityController<CameraActivity> camera(int instanceCode) {
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("_INSTANCE_CODE_KEY", instanceCode)).setup();
        TestDevice.idleUntil(() -> false, 200);
        return camera;
    }

    private static File recording(String name, int size) throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        byte[] bytes = new byte[size];
        // The Random is seeded with the size, so a given size always yields the same bytes, for
        // example 9 MiB for nine.mp4.
        new Random(size).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        return video;
    }

    /**
     * The login dialog, over the save dialog of a take, where the save dialog's upload button opens
     * it for a subscriber; the camera screen uploads the take once the session it starts is open.
     */
    private static Dialog logIn(CameraActivity camera, String password) {
        DialogService.get().showDialog(camera, DialogService.DIALOG_LOGIN, null);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.sweet_edit)).setText("director");
        ((EditText) login.findViewById(R.id.sweet_description)).setText(password);
        login.findViewById(R.id.sweet_confirm).performClick();
        return login;
    }

    /** What the stand-in server has joined under the index, for the session the app opened. */
    private File uploaded(int index) {
        String projectId = NetworkManager.get().getProjectInfo().getId();
        // Before a session opens, the project id is null; "none" turns that into a path that does
        // not exist, so polls keep waiting instead of failing.
        return server.video(projectId == null ? "none" : projectId, index);
    }

    @Test
    public void takeGoesUpWholeOnceTheLoginTakesTheRightPassword() throws Exception {
        CameraActivity camera = camera(1126).get();
        // Closes the dialog the camera screen shows on start, so the save dialog of the take
        // becomes the latest.
        ShadowDialog.getLatestDialog().dismiss();
        File take = new File(TestDevice.recordTake(camera, 300));
        Dialog login = logIn(camera, "wrong");

        TextView title = (TextView) login.findViewById(R.id.sweet_title);
        // Waits until the failed login has finished: the error title is shown and the confirm
        // button is enabled again, before the right password is tried.
        assertTrue(TestDevice.idleUntil(() -> camera.getString(R.string.dialog_login_login_error).equals(title.getText().toString())
                && login.findViewById(R.id.sweet_confirm).isEnabled(), 10000));
        ((EditText) login.findViewById(R.id.sweet_description)).setText("secret");
        login.findViewById(R.id.sweet_confirm).performClick();

        assertTrue(TestDevice.idleUntil(() -> uploaded(1).exists(), 30000));
        assertArrayEquals(Files.readAllBytes(take.toPath()), Files.readAllBytes(uploaded(1).toPath()));
    }

    @Test
    public void nineMegabytesGoUpInThreePartsAndTheAssistantsTakeUnderItsIndex() throws Exception {
        ActivityController<CameraActivity> director = camera(1126);
        File video = recording("nine.mp4", 9 * 1024 * 1024);
        // Sets the recorded-video path directly, so the camera treats the 9 MiB file as its last
        // take without recording.
        ReflectionHelpers.setStaticField(RecordController.class, "recordedVideoLink", video.getPath());
        DialogService.get().showDialog(director.get(), DialogService.DIALOG_SAVE_RECORD, video.getPath());
        logIn(director.get(), "secret");

        assertTrue(TestDevice.idleUntil(() -> uploaded(1).exists(), 30000));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(uploaded(1).toPath()));
        // Three part files under 1.parts show that the 9 MiB were sent in three pieces before
        // being joined.
        assertEquals(3, new File(uploaded(1).getParentFile(), "1.parts").list().length);
        TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sweet_title);
        // The dialog title ends with the success text only after the joined upload completes.
        assertTrue(TestDevice.idleUntil(() -> "Upload successful!".equals(progress.getText().toString()), 5000));

        // The director's link hands the session to the assistant with its index (SessionTest).
        director.pause().stop().destroy();
        File take = recording("assistant_take.mp4", 300000);
        ReflectionHelpers.setStaticField(RecordController.class, "recordedVideoLink", take.getPath());
        camera(1125);
        // Broadcasts the director's project info with index 2, the way the director's link hands
        // over the session.
        BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_PROJ_INFO.name(),
                NetworkManager.get().getProjectInfo().toJson().toString(), 2);

        assertTrue(TestDevice.idleUntil(() -> uploaded(2).exists(), 30000));
        assertArrayEquals(Files.readAllBytes(take.toPath()), Files.readAllBytes(uploaded(2).toPath()));
    }

    @Test
    public void unpaidUploadOnlySaysItIsForThePro() {
        CameraActivity camera = camera(1126).get();
        // Billing reports no purchases here, so the user counts as unpaid.
        DialogService.get().showDialog(camera, DialogService.DIALOG_SAVE_RECORD, "take.mp4");
        Dialog save = ShadowDialog.getLatestDialog();

        save.findViewById(R.id.save_dialog_upload).performClick();

        assertEquals("Upload to MA service is unavailable in free version!", ShadowToast.getTextOfLatestToast());
        // The save dialog stays the latest one, so no login dialog was opened.
        assertSame(save, ShadowDialog.getLatestDialog());
    }
}
