package welsazo.nlt.com.welsazo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import welsazo.nlt.com.welsazo.activity.ProjectActivity;
import welsazo.nlt.com.welsazo.activity.SplashActivity;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.RecordController;
import welsazo.nlt.com.welsazo.controller.SyncController;
import welsazo.nlt.com.welsazo.controller.WiFiP2pAssistant;
import welsazo.nlt.com.welsazo.controller.WiFiP2pDirector;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;
import welsazo.nlt.com.welsazo.service.PeersDiscoverService;

/**
 * The start: opens the app in Robolectric as a user does from the launcher (permissions granted, a
 * back camera registered), lets the splash's camera test finish, shows the main screen, prints
 * its texts and draws it into target/screens/main.png. Run by the README's start command; the plain
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestDevice.setUp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent main = TestDevice.nextStarted(splash, 10000);
        assertNotNull("the splash did not open the main screen", main);
        Activity activity = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        show(activity, "main");
        // -Dtap=Settings,... taps the control with that text on each screen in turn, as a user does.
        for (String text : System.getProperty("tap", "").split(",")) {
            if (!text.isEmpty()) {
                activity = tap(activity, text);
            }
        }
        // -Drole=director or -Drole=assistant plays that phone in a session with another run.
        if ("director".equals(System.getProperty("role"))) {
            playDirector(tap(activity, "Record as director"));
        } else if ("assistant".equals(System.getProperty("role"))) {
            playAssistant(tap(activity, "Join as assistant"));
        }
    }

    private static Activity tap(Activity activity, String text) throws Exception {
        View control = TestDevice.findByText(activity.getWindow().getDecorView(), text);
        assertNotNull("no control named " + text, control);
        control.performClick();
        Intent next = TestDevice.nextStarted(activity, 2000);
        if (next != null) {
            if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0)
                    .screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                RuntimeEnvironment.setQualifiers("+land");
            }
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        show(activity, text.replace(' ', '_').toLowerCase());
        return activity;
    }

    private static void say(String what) {
        System.out.println("[" + System.getProperty("role") + "] " + what);
    }

    /** Waits for an assistant to sync, records a few seconds, saves to a project, and waits for the assistant's clip. */
    private static void playDirector(Activity camera) throws Exception {
        Dialog free = ShadowDialog.getLatestDialog();
        if (free != null && free.isShowing()) {
            free.findViewById(R.id.sweet_cancel).performClick();
        }
        // The host runs the services the app starts, as the phone does.
        ServiceController<PeersDiscoverService> discovery = null;
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (discovery == null) {
                discovery = Robolectric.buildService(PeersDiscoverService.class, service).create();
            }
            discovery.startCommand(0, 1);
        }
        List<WiFiP2pService> devices = WiFiP2pDirector.get().getDevices();
        assertTrue("no assistant synced", TestDevice.idleUntil(() -> !devices.isEmpty()
                && devices.get(0).status == WiFiP2pService.SYNCRONIZED, 120000));
        say("assistant " + devices.get(0).instanceName + " synced, devices: " + TestDevice.texts(camera.getWindow().getDecorView()));
        View start = camera.findViewById(R.id.buttonStartVideo);
        assertTrue(TestDevice.idleUntil(start::isEnabled, 10000));
        start.performClick();
        assertTrue(TestDevice.idleUntil(start::isEnabled, 10000));
        say("recording");
        TestDevice.idleUntil(() -> false, 3000);
        start.performClick();
        say("stopped: " + RecordController.getRecordedVideoLink());
        show(camera, "director_recorded");
        ShadowDialog.getLatestDialog().findViewById(R.id.save_dialog_local_project).performClick();
        Intent project = TestDevice.nextStarted(camera, 2000);
        Activity projectScreen = Robolectric.buildActivity(ProjectActivity.class, project).setup().get();
        assertTrue("no clip from the assistant", TestDevice.idleUntil(() -> ProjectController.get().localProject != null
                && !TextUtils.isEmpty(ProjectController.get().localProject.getItems().get(devices.get(0).index).getVideoPath()), 60000));
        say("project slots: " + ProjectController.get().localProject.getItems().get(0).getVideoPath() + ", "
                + ProjectController.get().localProject.getItems().get(devices.get(0).index).getVideoPath());
        show(projectScreen, "director_project");
        WiFiP2pDirector.get().stop();
    }

    /** Finds the director, syncs, records when told, stops when told, and sends its clip. */
    private static void playAssistant(Activity camera) throws Exception {
        TextView director = (TextView) camera.findViewById(R.id.chief_name);
        assertTrue("no director found", TestDevice.idleUntil(() -> director.getText().length() > 0, 120000));
        say("director: " + director.getText());
        assertTrue("no sync", TestDevice.idleUntil(() -> "Sync finished".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 60000));
        say("sync finished, offset " + SyncController.get().getTimeDiff() + " ns");
        assertTrue("not told to record", TestDevice.idleUntil(() -> camera.findViewById(R.id.buttonCancel).getVisibility() == View.GONE, 120000));
        say("recording");
        assertTrue("not told to stop", TestDevice.idleUntil(() -> camera.findViewById(R.id.buttonCancel).getVisibility() == View.VISIBLE, 60000));
        say("stopped: " + RecordController.getRecordedVideoLink());
        boolean sent = TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && TestDevice.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Video sent to director!"), 60000);
        show(camera, "assistant_sent");
        assertTrue("clip not sent", sent);
        WiFiP2pAssistant.get().stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": "
                + TestDevice.texts(activity.getWindow().getDecorView()));
        System.out.println("Drawn into " + TestDevice.screenshot(activity, name).getPath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + TestDevice.texts(dialog.getWindow().getDecorView()));
        }
    }
}
