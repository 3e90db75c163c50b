package welsazo.nlt.com.welsazo.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import uploadserver.UploadServer;
import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.activity.CameraActivity;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.RecordController;
import welsazo.nlt.com.welsazo.iab.IabHelper;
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
    private File folder;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        TestDevice.runCameraTest();
        Core.iabHelper = new IabHelper(RuntimeEnvironment.getApplication());
        folder = Files.createTempDirectory("uploads").toFile();
        server = new UploadServer(18089, "director", "secret", folder);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static CameraActivity camera(int instanceCode) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("_INSTANCE_CODE_KEY", instanceCode)).setup().get();
        TestDevice.idleUntil(() -> false, 200);
        return camera;
    }

    private static boolean broadcast(Action action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> action.name().equals(intent.getAction()));
    }

    private static File recording(String name, int size) throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        return video;
    }

    @Test
    public void loginWithTheWrongThenTheRightPasswordOpensTheSession() {
        CameraActivity camera = camera(1126);
        DialogService.get().showDialog(camera, DialogService.DIALOG_SAVE_RECORD, "take.mp4");
        DialogService.get().showDialog(camera, DialogService.DIALOG_LOGIN, null);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.sweet_edit)).setText("director");
        ((EditText) login.findViewById(R.id.sweet_description)).setText("wrong");
        login.findViewById(R.id.sweet_confirm).performClick();

        TextView title = (TextView) login.findViewById(R.id.sweet_title);
        assertTrue(TestDevice.idleUntil(() -> camera.getString(R.string.dialog_login_login_error).equals(title.getText().toString())
                && login.findViewById(R.id.sweet_confirm).isEnabled(), 10000));

        ((EditText) login.findViewById(R.id.sweet_description)).setText("secret");
        login.findViewById(R.id.sweet_confirm).performClick();

        assertTrue(TestDevice.idleUntil(() -> broadcast(Action.INIT_SESSION_SUCCESFULL), 10000));
        assertTrue(server.hasSession(NetworkManager.get().getProjectInfo().getId()));
        assertTrue(NetworkManager.get().getProjectInfo().getName().endsWith(" project"));
    }

    /** Logs in and opens a session with the app's own requests, as the login dialog does. */
    private static String openSession() {
        NetworkManager.get().addToRequestQueue(new PostLoginRequest("director", "secret"));
        assertTrue(TestDevice.idleUntil(() -> broadcast(Action.LOGIN_SUCCESSFUL), 10000));
        String projectId = UUID.randomUUID().toString();
        NetworkManager.get().getProjectInfo().setId(projectId);
        NetworkManager.get().getProjectInfo().setName("Director project");
        NetworkManager.get().addToRequestQueue(new PostInitsessionRequest());
        assertTrue(TestDevice.idleUntil(() -> broadcast(Action.INIT_SESSION_SUCCESFULL), 10000));
        return projectId;
    }

    @Test
    public void nineMegabytesGoUpInThreePartsAndAreJoinedWhole() throws Exception {
        String projectId = openSession();
        File video = recording("nine.mp4", 9 * 1024 * 1024);

        new AsyncUploadManager(camera(1126), video.getPath(), 1).execute();

        assertTrue(TestDevice.idleUntil(() -> server.video(projectId, 1).exists(), 30000));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(server.video(projectId, 1).toPath()));
        String[] parts = new File(new File(folder, projectId), "1.parts").list();
        assertEquals(3, parts.length);
        TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sweet_title);
        assertTrue(TestDevice.idleUntil(() -> "Upload successful!".equals(progress.getText().toString()), 5000));
    }

    @Test
    public void assistantUploadsItsTakeUnderItsIndexWhenToldTheProject() throws Exception {
        String projectId = openSession();
        JSONObject info = NetworkManager.get().getProjectInfo().toJson();
        File take = recording("assistant_take.mp4", 300000);
        ReflectionHelpers.setStaticField(RecordController.class, "recordedVideoLink", take.getPath());
        camera(1125);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Action.COMM_PROJ_INFO.name())
                .putExtra("_EXTRA_STRING", info.toString()).putExtra("_EXTRA_INT", 2));

        assertTrue(TestDevice.idleUntil(() -> server.video(projectId, 2).exists(), 30000));
        assertArrayEquals(Files.readAllBytes(take.toPath()), Files.readAllBytes(server.video(projectId, 2).toPath()));
    }

    @Test
    public void unpaidUploadOnlySaysItIsForThePro() {
        CameraActivity camera = camera(1126);
        DialogService.get().showDialog(camera, DialogService.DIALOG_SAVE_RECORD, "take.mp4");
        Dialog save = ShadowDialog.getLatestDialog();

        save.findViewById(R.id.save_dialog_upload).performClick();

        assertEquals("Upload to MA service is unavailable in free version!", ShadowToast.getTextOfLatestToast());
        assertSame(save, ShadowDialog.getLatestDialog());
        assertNotNull(save.findViewById(R.id.save_dialog_upload));
    }
}
