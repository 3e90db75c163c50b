/*
 * Robolectric tests that drive the settings screen through clicks and check what ends up stored in
 * Hawk and which option buttons end up selected. Each test starts from TestDevice.setUp and a
 * camera test run, then builds a fresh SettingsActivity. The button helper reaches an option by
 * walking a settings row's view tree. The tests cover the default resolution picked from the
 * camera's reported sizes, unpaid options that revert and lead to the purchase screen, safe mode
 * snapping back, logging out of each connected service, and a purchase whose signature is refused.
 */
package welsazo.nlt.com.welsazo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.social.DropboxManager;
import welsazo.nlt.com.welsazo.model.CameraProperties;
import welsazo.nlt.com.welsazo.test.CameraPropertiesTest;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

/** Settings and the pro version screen, with the billing stand-in answering unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        TestDevice.setUp();
        TestDevice.runCameraTest();
        // Idling the main looper runs whatever the set-up posted before a test builds the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes each row's first child holds the row's buttons as its second child. The index is an
     * option constant such as RESOLUTION_480, so a layout change breaks every lookup in this
     * class.
     */
    private static View button(SettingsActivity activity, int row, int index) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(row)).getChildAt(0)).getChildAt(1);
        return buttons.getChildAt(index);
    }

    /**
     * Rewrites the sizes camera 0 reports, drops its stored CameraProperties and reruns the camera
     * test, then opens the screen on the result.
     */
    private static SettingsActivity openWithCameraSizes(String videoSizes, String previewSizes) {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The remove comes before the optional set, so passing null for videoSizes leaves the
        // camera with no video-size list at all.
        parameters.remove("video-size-values");
        if (videoSizes != null) parameters.set("video-size-values", videoSizes);
        parameters.set("preview-size-values", previewSizes);
        camera.setParameters(parameters);
        camera.release();
        Hawk.delete(CameraPropertiesTest.CAMERA_KEY_0);
        TestDevice.runCameraTest();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void camerasWithoutVideoSizesOrWithoutTheAppsSizesStillOpenAt480() {
        // No separate video sizes: the preview sizes are the video sizes.
        SettingsActivity activity = openWithCameraSizes(null, "320x240,720x480,1280x720");
        // Preview sizes 320x240, 720x480 and 1280x720 stand in for video sizes: 480 is selected,
        // and two of the three become working sizes in the stored properties.
        assertTrue(button(activity, R.id.resolution_box, SettingsActivity.RESOLUTION_480).isSelected());
        assertEquals(2, ((CameraProperties) Hawk.get(CameraPropertiesTest.CAMERA_KEY_0)).getWorkingSizes().size());

        // None of the sizes the app records in: the default size.
        activity = openWithCameraSizes("320x240,800x600", "320x240,800x600");
        // Neither 320x240 nor 800x600 is a size the app records in, yet 480 is still selected.
        assertTrue(button(activity, R.id.resolution_box, SettingsActivity.RESOLUTION_480).isSelected());
    }

    @Test
    public void unpaidResolutionRevertsAndIsNotStoredWhileZoomSpeedIs() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Settings are stored under the string form of the row's view id, so a null here means the
        // unpaid 1080 choice was never saved.
        button(activity, R.id.resolution_box, SettingsActivity.RESOLUTION_1080).performClick();
        assertNull(Hawk.get(String.valueOf(R.id.resolution_box)));
        assertTrue(button(activity, R.id.resolution_box, SettingsActivity.RESOLUTION_480).isSelected());
        // The revert comes with the free-mode dialog, identified by its title text.
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.free_mode_dialog_title),
                ((TextView) dialog.findViewById(R.id.sweet_title)).getText());
        // Confirming the dialog starts PurchaseActivity, read back from the shadow's queue of
        // started activities.
        dialog.findViewById(R.id.sweet_confirm).performClick();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Zoom speed has no paid gate: the click stores the option constant under the zoom row's
        // key.
        button(activity, R.id.zoom_speed_box, SettingsActivity.ZOOM_SPEED_2).performClick();
        assertEquals(Integer.valueOf(SettingsActivity.ZOOM_SPEED_2), Hawk.get(String.valueOf(R.id.zoom_speed_box)));
    }

    @Test
    public void safeModeSnapsBackToOff() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Tapping ON leaves OFF selected and ON cleared, and OFF is what gets stored.
        button(activity, R.id.safe_mode_box, SettingsActivity.SAFE_MODE_ON).performClick();

        assertTrue(button(activity, R.id.safe_mode_box, SettingsActivity.SAFE_MODE_OFF).isSelected());
        assertFalse(button(activity, R.id.safe_mode_box, SettingsActivity.SAFE_MODE_ON).isSelected());
        assertEquals(Integer.valueOf(SettingsActivity.SAFE_MODE_OFF), Hawk.get(String.valueOf(R.id.safe_mode_box)));
    }

    @Test
    public void disconnectRowLogsOutOfEachService() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Puts every service into a logged-in state first, so the nulls asserted below show that
        // the row's buttons cleared them.
        Hawk.put(SettingsActivity.PREF_ACCOUNT_NAME, "someone@example.com");
        Hawk.put(SettingsActivity.DROPBOX_ACCESS_TOKEN, "token");
        DropboxManager.getInstance().init(activity);
        AccessToken.setCurrentAccessToken(new AccessToken("fb", Collections.singleton("publish_actions")));
        Profile.setCurrentProfile(new Profile("someone"));

        // The rows are clicked in this order, and each logout waits on a confirmation dialog whose
        // confirm button the loop presses.
        for (int index : new int[]{SettingsActivity.YOUTUBE_BTN, SettingsActivity.FB_BTN,
                SettingsActivity.INSTAGRAM_BTN, SettingsActivity.DROPBOX_BTN}) {
            button(activity, R.id.disconnect_from_box, index).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.sweet_confirm).performClick();
        }

        assertNull(Hawk.get(SettingsActivity.PREF_ACCOUNT_NAME));
        assertNull(Hawk.get(SettingsActivity.DROPBOX_ACCESS_TOKEN));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Profile.getCurrentProfile());
    }

    @Test
    public void purchaseWithAForeignSignatureIsRefused() {
        // Gives the billing service one one_year_subscription purchase: data with purchaseState 0
        // and the current time, and a signature that the signature check rejects.
        IInAppBillingService.Stub.setPurchases(new ArrayList<>(Collections.singletonList("one_year_subscription")),
                new ArrayList<>(Collections.singletonList("{\"productId\":\"one_year_subscription\",\"purchaseState\":0,\"purchaseTime\":"
                        + System.currentTimeMillis() + "}")),
                new ArrayList<>(Collections.singletonList("c2lnbmVkIGJ5IHNvbWVvbmUgZWxzZQ==")));
        try {
            Core.iabHelper.queryPurchasesAsync();
            // Polls the IabHelper log for up to 2000 ms until the signature rejection message
            // appears.
            assertTrue(TestDevice.idleUntil(() -> ShadowLog.getLogsForTag("IabHelper").stream()
                    .anyMatch(log -> log.msg.startsWith("purchase signature does not match")), 2000));
            // A refused purchase leaves the helper reporting no subscription.
            assertFalse(Core.iabHelper.isSubscribed());
        } finally {
            // The purchase lists are set on the stub class, so they are emptied in finally to keep
            // this purchase out of later tests.
            IInAppBillingService.Stub.setPurchases(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
        }
    }
}
