/*
 * Shows the settings screen, loading each ButtonsGroup's selected index from Hawk and writing
 * changes back under a key made from that group's view id. onCreate restores the stored state and
 * registers this activity as listener. The groups then call onValueChanged, which checks and
 * stores the new choice. onItemClick handles the disconnect buttons by asking for confirmation,
 * then clearing stored credentials and asking SocialController to log out. Resolutions above the
 * lowest need Core.iabHelper to report a subscription; otherwise a purchase dialog appears and the
 * group is reset, while the static helpers turn a resolution index into a Size.
 */
package welsazo.nlt.com.welsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Size;
import android.view.View;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.SocialController;
import welsazo.nlt.com.welsazo.model.CameraProperties;
import welsazo.nlt.com.welsazo.test.CameraPropertiesTest;
import welsazo.nlt.com.welsazo.widget.ButtonsGroup;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import com.orhanobut.hawk.Hawk;

public class SettingsActivity extends AppCompatActivity implements ButtonsGroup.OnValueChangedListener, ButtonsGroup.BtnGroupOnItemClickListener {

    /**
     * Each *_KEY is the view id of its ButtonsGroup: onValueChanged switches on the id it
     * receives, and String.valueOf of the same id is the Hawk storage key.
     */
    public static final int RESOLUTION_KEY = R.id.resolution_box;
    /**
     * Resolution indexes are the positions used by setStateByIndex, getIndexOfSize and
     * getSizeByIndex.
     */
    public static final int RESOLUTION_480 = 0;
    public static final int RESOLUTION_720 = 1;
    public final static int RESOLUTION_1080 = 2;

    public static final int SAFE_MODE_KEY = R.id.safe_mode_box;
    public static final int SAFE_MODE_OFF = 0;
    public static final int SAFE_MODE_ON = 1;

    public static final int RESTORATION_MODE_KEY = R.id.restoration_mode_box;
    public static final int RESTORATION_MODE_NINJA = 0;
    public static final int RESTORATION_MODE_RS = 1;
    public static final int RESTORATION_MODE_NONE = 2;

    public static final int ZOOM_LOCATION_KEY = R.id.zoom_location_box;
    public static final int ZOOM_LOCATION_LEFT = 0;
    public static final int ZOOM_LOCATION_RIGHT = 1;

    public static final int ZOOM_SPEED_KEY = R.id.zoom_speed_box;
    public static final int ZOOM_SPEED_05 = 0;
    public static final int ZOOM_SPEED_1 = 1;
    public static final int ZOOM_SPEED_2 = 2;
    public static final int ZOOM_SPEED_3 = 3;

    /**
     * Positions reported by the disconnect group to onItemClick.
     */
    public static final int YOUTUBE_BTN = 0;
    public static final int FB_BTN = 1;
    public static final int INSTAGRAM_BTN = 2;
    public static final int DROPBOX_BTN = 3;

    /**
     * Hawk keys that onItemClick overwrites with null when logging out of YouTube and Dropbox.
     */
    public static final String PREF_ACCOUNT_NAME = "accountName";
    public static final String DROPBOX_ACCESS_TOKEN = "DROPBOX_ACCESS_TOKEN";
    public static final String CAMERA_PREFS = "CAM_PREFS";
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Kept as fields because onValueChanged must reset these groups after rejecting a choice.
     */
    private ButtonsGroup resolutionGroup;
    private ButtonsGroup restorationGroup;
    private ButtonsGroup safeModeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Camera properties stored in Hawk, used for the fallback size and the list of working
        // sizes.
        CameraProperties currentCameraProperties = Hawk.get(CameraPropertiesTest.getKeyById(0));

        resolutionGroup = ((ButtonsGroup) findViewById(R.id.resolution_box));
        resolutionGroup.setOnValueChangedListener(this);
        // The stored resolution is a Size, not an index; when none is stored, the camera
        // properties' getFromSharedPrefs value is used.
        Size storedSize = Hawk.get(String.valueOf(R.id.resolution_box), currentCameraProperties.getFromSharedPrefs());
        // Unsubscribed users with known working sizes see the last working size instead of the
        // stored one; with no iabHelper the stored size stays.
        if (Core.iabHelper != null && !Core.iabHelper.isSubscribed() && !currentCameraProperties.getWorkingSizes().isEmpty()) {
            storedSize = currentCameraProperties.getWorkingSizes().get(currentCameraProperties.getWorkingSizes().size() - 1);
        }
        // Converts the Size back to a button index by its height.
        resolutionGroup.setStateByIndex(getIndexOfSize(storedSize));
        restorationGroup = ((ButtonsGroup) findViewById(R.id.restoration_mode_box));
        restorationGroup.setOnValueChangedListener(this);
        // Defaults when nothing is stored: restoration NONE, safe mode OFF, zoom on the left, zoom
        // speed index 0.
        restorationGroup.setStateByIndex(Hawk.get(String.valueOf(R.id.restoration_mode_box), RESTORATION_MODE_NONE));
        safeModeGroup = ((ButtonsGroup) findViewById(R.id.safe_mode_box));
        safeModeGroup.setOnValueChangedListener(this);
        safeModeGroup.setStateByIndex(Hawk.get(String.valueOf(R.id.safe_mode_box), SAFE_MODE_OFF));
        ButtonsGroup zoomLocationGroup = ((ButtonsGroup) findViewById(R.id.zoom_location_box));
        zoomLocationGroup.setOnValueChangedListener(this);
        zoomLocationGroup.setStateByIndex(Hawk.get(String.valueOf(R.id.zoom_location_box), ZOOM_LOCATION_LEFT));
        ButtonsGroup zoomSpeedGroup = ((ButtonsGroup) findViewById(R.id.zoom_speed_box));
        zoomSpeedGroup.setOnValueChangedListener(this);
        zoomSpeedGroup.setStateByIndex(Hawk.get(String.valueOf(R.id.zoom_speed_box), ZOOM_SPEED_05));
        // The disconnect group uses item clicks, so nothing from it is persisted as a setting.
        ButtonsGroup logOutGroup = ((ButtonsGroup) findViewById(R.id.disconnect_from_box));
        logOutGroup.setOnItemClickListener(this);
    }

    /**
     * Maps only the height: 1280x720 gives RESOLUTION_720, and any height other than 480, 720 or
     * 1080 falls back to index 0.
     */
    private int getIndexOfSize(Size s) {
        int i = 0;
        switch (s.getHeight()) {
            case 480:
                i = RESOLUTION_480;
                break;
            case 720:
                i = RESOLUTION_720;
                break;
            case 1080:
                i = RESOLUTION_1080;
                break;
        }
        return i;
    }

    @Override
    public void onValueChanged(int position, View view, int id) {
        Log.i(TAG, id + " clicked  position" + position);
        boolean result = false;
        switch (id) {
            case RESOLUTION_KEY:
                // Subscribers get the Size stored, e.g. position 1 stores 1280x720.
                if (Core.iabHelper != null && Core.iabHelper.isSubscribed()) {
                    result = Hawk.put(String.valueOf(RESOLUTION_KEY), getSizeByIndex(position));
                } else {
                    // Without a subscription, position 0 is accepted but not written; higher
                    // positions open the purchase dialog and force both the value and the visible
                    // state back to 480.
                    if (position > 0) {
                        showPurchaseDialog();
                        resolutionGroup.setValue(RESOLUTION_480, view, id);
                        resolutionGroup.setStateByIndex(RESOLUTION_480);
                    }
                }

                break;
            case SAFE_MODE_KEY:
                // Any choice other than OFF is reverted and OFF is stored; picking OFF itself
                // writes nothing.
                if (position != SAFE_MODE_OFF) {
                    safeModeGroup.setValue(SAFE_MODE_OFF, view, id);
                    safeModeGroup.setStateByIndex(SAFE_MODE_OFF);
                    result = Hawk.put(String.valueOf(SAFE_MODE_KEY), SAFE_MODE_OFF);
                }
                break;
            case ZOOM_LOCATION_KEY: {
                // Zoom settings store the raw position with no checks.
                result = Hawk.put(String.valueOf(ZOOM_LOCATION_KEY), position);
                break;
            }
            case ZOOM_SPEED_KEY: {
                result = Hawk.put(String.valueOf(ZOOM_SPEED_KEY), position);
                break;
            }
            case RESTORATION_MODE_KEY: {
                // Like safe mode: any choice but NONE is reverted to NONE and stored.
                if (position != RESTORATION_MODE_NONE) {
                    restorationGroup.setValue(RESTORATION_MODE_NONE, view, id);
                    restorationGroup.setStateByIndex(RESTORATION_MODE_NONE);
                    result = Hawk.put(String.valueOf(RESTORATION_MODE_KEY), RESTORATION_MODE_NONE);
                }
                break;
            }


        }
        Log.i(TAG, id + " setting saved - " + result);
    }

    /**
     * Returns a fresh Size per call; an index outside 0 to 2 gives getDefaultSize, 640x480.
     */
    public static Size getSizeByIndex(int index) {
        Size size;
        switch (index) {
            case RESOLUTION_480:
                size = new Size(720, 480);
                break;
            case RESOLUTION_720:
                size = new Size(1280, 720);
                break;
            case RESOLUTION_1080:
                size = new Size(1920, 1080);
                break;
            default:
                size = getDefaultSize();
        }
        return size;
    }

    /**
     * Delegates to the framework back handling, which finishes this activity.
     */
    public void onBackPressed(View v) {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(final int position) {
        // The logout runs only from the confirm listener; cancelling leaves everything unchanged.
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are you sure?")
                .setConfirmText("Ok")
                .setCancelText("Cancel")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // An unmatched position leaves type at -1, which is still passed to
                        // logOut.
                        int type = -1;
                        switch (position) {
                            case YOUTUBE_BTN:
                                // Overwrites the stored YouTube account name with null.
                                Hawk.put(PREF_ACCOUNT_NAME, null);
                                type = SocialController.SOCIAL_TYPE_YOUTUBE;
                                break;
                            case FB_BTN:
                                type = SocialController.SOCIAL_TYPE_FB;
                                break;
                            case INSTAGRAM_BTN:
                                type = SocialController.SOCIAL_TYPE_INSTAGRAM;
                                break;
                            case DROPBOX_BTN:
                                Hawk.put(DROPBOX_ACCESS_TOKEN, null);
                                type = SocialController.SOCIAL_TYPE_DROPBOX;
                                break;
                        }
                        SocialController.getInstance().logOut(type);
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();

    }


    /***
     * @return       default size
     */
    public static Size getDefaultSize() {
        // Height 480, so getIndexOfSize maps it back to index 0.
        return new Size(640, 480);
    }


    /**
     * Confirm dismisses the dialog and opens PurchaseActivity; cancel only dismisses.
     */
    private void showPurchaseDialog() {
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setTitleText(getString(R.string.free_mode_dialog_title));
        pDialog.setContentText(getString(R.string.free_mode_dialog_text));
        pDialog.setConfirmText(getString(R.string.ok));
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                startActivity(new Intent(SettingsActivity.this, PurchaseActivity.class));
            }
        });
        pDialog.setCancelText(getString(R.string.cancel));
        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();

            }
        });
        pDialog.show();
    }

}
