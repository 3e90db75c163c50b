package welsazo.nlt.com.welsazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.controller.Core;

/** The camera screen, on the back camera registered with ShadowCamera and the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class CameraActivityTest {

    @Before
    public void setUp() {
        TestDevice.setUp();
        TestDevice.runCameraTest();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CameraActivity open(int instanceCode) {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("_INSTANCE_CODE_KEY", instanceCode)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Camera.Parameters camera() {
        return Camera.open(0).getParameters();
    }

    private static void touch(View view, int action, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void directorHasTheCounterAndStartButtonAndUnpaidIsOfferedThePro() {
        // The main screen never opens: the process starts on the camera screen, as a restored one does.
        CameraActivity director = open(1126);
        assertEquals(View.VISIBLE, director.findViewById(R.id.devices_count).getVisibility());
        assertEquals(View.VISIBLE, director.findViewById(R.id.buttonStartVideo).getVisibility());
        assertEquals(2, Core.maxVideosCount);
        assertEquals(director.getString(R.string.free_mode_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sweet_title)).getText());
        ShadowDialog.getLatestDialog().findViewById(R.id.sweet_confirm).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(director).getNextStartedActivity().getComponent().getClassName());

        CameraActivity assistant = open(1125);
        assertEquals(View.GONE, assistant.findViewById(R.id.buttonStartVideo).getVisibility());
        assertEquals(View.GONE, assistant.findViewById(R.id.devices_count).getVisibility());
        assertEquals(View.VISIBLE, assistant.findViewById(R.id.chief_name).getVisibility());
    }

    /** Holds a zoom button for the time, ends the touch with the action, and gives the zoom then, which stays. */
    private static int hold(View button, long millis, int endAction) {
        touch(button, MotionEvent.ACTION_DOWN, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(button, endAction, 5);
        int zoom = camera().getZoom();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(zoom, camera().getZoom());
        return zoom;
    }

    @Test
    public void holdingZoomPlusZoomsStepByStepUntilReleased() {
        CameraActivity activity = open(1126);

        int zoomed = hold(activity.findViewById(R.id.buttonPlusZoom), 450, MotionEvent.ACTION_UP);
        assertTrue("zoom " + zoomed, zoomed >= 5 && zoomed <= 7);

        // A touch taken over by the parent is cancelled, not released: the zoom stops as well.
        int cancelled = hold(activity.findViewById(R.id.buttonMinusZoom), 250, MotionEvent.ACTION_CANCEL);
        assertTrue("zoom " + cancelled, cancelled > 0 && cancelled < zoomed);
    }

    @Test
    public void speedButtonCyclesAndIsStored() {
        CameraActivity activity = open(1126);
        View speed = activity.findViewById(R.id.changeZoomSpeed);
        for (int expected : new int[]{1, 2, 3, 0}) {
            speed.performClick();
            assertEquals(Integer.valueOf(expected), Hawk.get(String.valueOf(R.id.zoom_speed_box)));
        }
    }

    @Test
    public void exposureBarSetsCompensationWithinTheCameraRange() {
        CameraActivity activity = open(1126);
        activity.findViewById(R.id.control_exposure_duration).performClick();
        View bar = activity.findViewById(R.id.control_seekbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.layout(0, 0, 40, 400);

        touch(bar, MotionEvent.ACTION_DOWN, 100);
        assertEquals(6, camera().getExposureCompensation());
        // Dragged above the bar: the top of the range.
        touch(bar, MotionEvent.ACTION_MOVE, -300);
        assertEquals(12, camera().getExposureCompensation());
        touch(bar, MotionEvent.ACTION_UP, 400);
        assertEquals(-12, camera().getExposureCompensation());
    }

    @Test
    public void aTapFocusesOnTheTappedPointEachTime() {
        CameraActivity activity = open(1126);
        View preview = activity.findViewById(R.id.surface_focus_controls);
        Rect first = null;
        for (int tap = 0; tap < 2; tap++) {
            touch(preview, MotionEvent.ACTION_DOWN, 100);
            touch(preview, MotionEvent.ACTION_UP, 100);
            // The brightness seek bar shows up around the tap and is laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Rect area = camera().getFocusAreas().get(0).rect;
            assertEquals(first == null ? area : first, area);
            first = area;
        }
    }

    @Test
    public void cancelLeavesAndAnAssistantIsAskedFirst() {
        CameraActivity director = open(1126);
        ShadowDialog.getLatestDialog().dismiss();
        director.findViewById(R.id.buttonCancel).performClick();
        assertTrue(director.isFinishing());

        CameraActivity assistant = open(1125);
        assistant.findViewById(R.id.buttonCancel).performClick();
        assertTrue(!assistant.isFinishing());
        assertEquals(assistant.getString(R.string.exiting),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sweet_title)).getText());
        ShadowDialog.getLatestDialog().findViewById(R.id.sweet_confirm).performClick();
        assertTrue(assistant.isFinishing());
    }

    @Test
    public void cameraPermissionRefusedClosesTheScreenAndGrantedInTheDialogZooms() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> refused = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("_INSTANCE_CODE_KEY", 1126)).setup();
        refused.get().onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.get().isFinishing());
        refused.pause().stop().destroy();

        CameraActivity granted = open(1126);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        granted.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        touch(granted.findViewById(R.id.buttonPlusZoom), MotionEvent.ACTION_DOWN, 5);
        touch(granted.findViewById(R.id.buttonPlusZoom), MotionEvent.ACTION_UP, 5);
        assertTrue(camera().getZoom() > 0);
    }
}
