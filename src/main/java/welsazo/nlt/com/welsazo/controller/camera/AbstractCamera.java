package welsazo.nlt.com.welsazo.controller.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.SettingsActivity;
import welsazo.nlt.com.welsazo.model.CameraProperties;
import welsazo.nlt.com.welsazo.test.CameraPropertiesTest;
import welsazo.nlt.com.welsazo.widget.camera.VerticalSeekBar;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for camera implementations: it loads saved camera properties and zoom settings and
 * routes touch events to the focus and zoom helpers.
 */
public abstract class AbstractCamera implements View.OnTouchListener {

    private static final String LOG_TAG = AbstractCamera.class.getSimpleName();
    private static final int BITRATE_480P = 1000000;
    private static final int BITRATE_720P = 6000000;
    private static final int BITRATE_1080P = 10000000;
    private static final int BITRATE_DEFAULT = 400000;
    /**
     * These statics are shared by all instances and are overwritten on each updateCamProperties
     * call.
     */
    public static int supportedWhiteBalanceValue;
    protected Context context;
    public static int maxExposureValue;
    public static int currentCamID;
    /**
     * The current frame rate for recording.
     */
    protected int frameRate = 30;

    protected boolean isFlashActive = false;
    protected int videoHeight = 0;
    protected int videoWidth = 0;
    protected int instanceCode = -1;
    protected static CameraProperties currentCameraProperties;
    protected Handler mHandler;
    public int screenHeight;
    public int screenWidth;
    /**
     * Helper class for controlling the focus on Surface.
     */
    public SurfaceFocusHelper surfaceFocusHelper;

    private int currentZoomLocation;
    public ArrayList<Rect> controlAreaLimits;
    private int currentZoomSpeed;
    private Size workingSize;
    public ZoomControlThread zoomControlThread;

    /**
     * The context must be an Activity because the display metrics are read through its window
     * manager; the cast fails otherwise.
     */
    protected void init(Context context) {
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        surfaceFocusHelper = new SurfaceFocusHelper(context, this);
        mHandler = new Handler();
        // Zoom settings are stored in Hawk under the string form of the view ids that control
        // them, with 0 as the default.
        currentZoomLocation = Hawk.get(String.valueOf(R.id.zoom_location_box), 0);
        currentZoomSpeed = Hawk.get(String.valueOf(R.id.zoom_speed_box), 0);
        zoomControlThread = new ZoomControlThread(currentZoomSpeed, this);
        // This must run after currentCamID has been set, because properties are looked up by that
        // id.
        updateCamProperties();
    }

    protected void updateCamProperties() {
        // Throws if no properties are stored for the current camera id, because the result is
        // dereferenced right away.
        currentCameraProperties = Hawk.get(CameraPropertiesTest.getKeyById(currentCamID));
        maxExposureValue = currentCameraProperties.getMaxExposureCompensation();
        // The count excludes the auto mode, so it gives the number of manual white-balance
        // choices; it throws if the list is null.
        supportedWhiteBalanceValue = getSupportedWhiteBalanceWithoutNormal().size();

        // The first working size sets the recording resolution, so the list must not be empty.
        workingSize = currentCameraProperties.getWorkingSizes().get(0);
        Log.i(LOG_TAG, "updatin CamProperties h " + workingSize.getHeight() + "w" + workingSize.getWidth());
        videoHeight = workingSize.getHeight();
        videoWidth = workingSize.getWidth();
    }
    private List<String> getSupportedWhiteBalanceWithoutNormal() {

        // The stored list is modified in place, so auto is removed from the cached properties
        // object as well.
        List<String> modes = currentCameraProperties.getSupportedWhiteBalance();
        if (modes != null)
            modes.remove(Camera.Parameters.WHITE_BALANCE_AUTO);
        return modes;
    }
    /**
     * Method for obtaining the current zoom speed.
     *
     * @return current zoom speed
     */
    public int getCurrentZoomSpeed() {
        return currentZoomSpeed;
    }

    /**
     * Method for obtaining the current zoom location.
     *
     * @return current zoom location
     */
    public int getCurrentZoomLocation() {
        return currentZoomLocation;
    }

    /**
     * Method for obtaining the current frame rate.
     *
     * @return current frame rate
     */
    public int getFrameRate() {
        return frameRate;
    }

    public int getBitrate() {
        int videoBitRate;
        // quality is fixed to 720p
        int selected = SettingsActivity.RESOLUTION_720;
        switch (selected) {
            case SettingsActivity.RESOLUTION_480:
                videoBitRate = BITRATE_480P;
                break;
            case SettingsActivity.RESOLUTION_720:
                videoBitRate = BITRATE_720P;
                break;
            case SettingsActivity.RESOLUTION_1080:
                videoBitRate = BITRATE_1080P;
                break;
            default:
                videoBitRate = BITRATE_DEFAULT;
        }
        return videoBitRate;
    }

    public void setPreviewTexture(SurfaceTexture statusSurfaceTexture) {

    }

    /**
     * Method, which begins the recording process.
     */

    public abstract void startRecording();

    /**
     * Method, which stops the recording process.
     */

    public abstract void stopRecording();

    /**
     * Method responsible for opening the Camera device.
     */

    public abstract void open();

    /**
     * Method, which releases the Camera device.
     */

    public abstract void release();

    /**
     * Method, which activates Camera preview.
     */

    public abstract void startPreview();

    /**
     * Method, which stops Camera preview.
     */

    public abstract void stopPreview();

    /**
     * Code to execute when operation is paused.
     * Must execute if activity stops.
     */

    public abstract void onCamPause();

    /**
     * Code to execute when activity is resumed.
     */

    public abstract void onCamResume();

    /**
     * Method for focusing on a particular point of the screen. Sets the Camera
     * window to the current point on screen.
     *
     * @param x X coordinate of the selected point
     * @param y Y coordinate of the selected point
     */

    public abstract void focusOnTouch(final int x, final int y);

    protected abstract void setBrightnessValue(int value);

    public abstract int getBrightnessValue();

    public abstract void setExposurePoint(final int x, final int y);
    /**
     * Code to execute when Camera is destroyed.
     * Must execute if activity stops.
     */

    public abstract void onCamDestroy();
    /**
     * Method for reflecting the Camera vertically.
     */

    public abstract void reflectCamera();

    /**
     * Method, returning a frame resolution.
     *
     * @param quality chosen quality
     * @return chosen resolution
     */

    public abstract Size getFrameResolution(int quality);

    /**
     * Method for enabling/disabling the flash.
     *
     * @return true if a camera has flash, false otherwise
     */

    public abstract boolean toggleFlash();

    /**
     * Method for switching between given cameras.
     */

    public abstract void switchCamera();
    public abstract boolean toggleAutoFocus();

    public abstract void setWhiteBalanceModeValue(int value);
    public abstract int getTemperatureValue();
    protected abstract int getMaxExposureValue();

    /**
     * Method for zooming in the given camera.
     */
    protected abstract void plusZoom();

    /**
     * Method for zooming out the given camera.
     */
    protected abstract void minusZoom();

    /**
     * Method, changing the current zoom speed.
     */
    public void changeZoomSpeed() {
        // Cycles through zoom speeds 0 to 3 and persists the choice, for example 3 goes to 0.
        currentZoomSpeed = Hawk.get(String.valueOf(R.id.zoom_speed_box), 0);
        currentZoomSpeed++;
        if (currentZoomSpeed > SettingsActivity.ZOOM_SPEED_3) {
            currentZoomSpeed = SettingsActivity.ZOOM_SPEED_05;
        }
        Hawk.put(String.valueOf(R.id.zoom_speed_box), currentZoomSpeed);
        zoomControlThread.setCurrentZoomSpeed(currentZoomSpeed);
    }


    /**
     * Method, changing key options.
     *
     * @param value      changed brightness progress
     * @param changeType identifier of the changed option
     */
    public void adjust(int value, int changeType) {
        // Type 1 sets white balance and type 2 sets brightness; any other value is ignored.
        switch (changeType) {
            case VerticalSeekBar.TEMPERATURE:
                setWhiteBalanceModeValue(value);
                break;
            case VerticalSeekBar.EXPOSURE:
                // The progress value is shifted so that a slider from 0 to twice the maximum maps
                // onto minus max to plus max; for example, with a maximum of 12, a progress of 12
                // gives 0.
                setBrightnessValue(value - maxExposureValue);
                break;
        }

    }

    public Size getSelectedSize() {
        return workingSize;
    }

    /**
     * Touches on the record control layout are ignored. Every other view is passed to the zoom
     * handler, and the focus surface is also passed to the focus helper. The event is always
     * consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() != R.id.rec_control_layout) {
            if (v.getId() == R.id.surface_focus_controls) {
                surfaceFocusHelper.handleSurfaceFocusControls(v, event);
            }
            zoomControlThread.handleZoomButtonsEvent(v, event);
        }
        return true;
    }

    public void setControlAreaLimits(ArrayList<Rect> controlAreaLimits) {
        this.controlAreaLimits = controlAreaLimits;
    }

    public void hideDragRings() {
        surfaceFocusHelper.hideDragRings();
    }

    public void hideSeekBar() {
        surfaceFocusHelper.hideSeekbar();
    }

}
