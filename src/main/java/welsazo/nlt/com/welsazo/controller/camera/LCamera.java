package welsazo.nlt.com.welsazo.controller.camera;

import android.content.Context;
import android.util.Size;

/**
 * Camera implementation with empty bodies: every action does nothing and every getter returns 0,
 * false or null.
 */
public class LCamera extends AbstractCamera {

    /**
     * This does not call init, so the context, handler, helpers and properties all remain null.
     */
    public LCamera(Context context) {

    }

    /**
     * Method, which begins the recording process.
     */
    @Override
    public void startRecording() {

    }

    /**
     * Method, which stops the recording process.
     */
    @Override
    public void stopRecording() {

    }

    /**
     * Method responsible for opening the Camera device.
     */
    @Override
    public void open() {

    }

    /**
     * Method, which releases the Camera device.
     */
    @Override
    public void release() {

    }

    /**
     * Method, which activates Camera preview.
     */
    @Override
    public void startPreview() {

    }

    /**
     * Method, which stops Camera preview.
     */
    @Override
    public void stopPreview() {

    }

    /**
     * Code to execute when operation is paused.
     * Must execute if activity stops.
     */
    @Override
    public void onCamPause() {

    }

    /**
     * Code to execute when activity is resumed.
     */
    @Override
    public void onCamResume() {

    }

    /**
     * Method for focusing on a particular point of the screen. Sets the Camera
     * window to the current point on screen.
     *
     * @param x X coordinate of the selected point
     * @param y Y coordinate of the selected point
     */
    @Override
    public void focusOnTouch(int x, int y) {

    }

    @Override
    protected void setBrightnessValue(int value) {

    }

    @Override
    public int getBrightnessValue() {
        return 0;
    }

    @Override
    public void setExposurePoint(int x, int y) {

    }

    @Override
    public void onCamDestroy() {

    }

    /**
     * Method for reflecting the Camera vertically.
     */
    @Override
    public void reflectCamera() {

    }

    /**
     * Method, returning a frame resolution.
     *
     * @param quality chosen quality
     * @return chosen resolution
     */
    @Override
    public Size getFrameResolution(int quality) {
        // Returns null for every quality, so callers must handle the absence of a resolution.
        return null;
    }

    /**
     * Method for enabling/disabling the flash.
     *
     * @return true if a camera has flash, false otherwise
     */
    @Override
    public boolean toggleFlash() {
        // Always reports that no flash is available.
        return false;
    }

    /**
     * Method for switching between given cameras.
     */
    @Override
    public void switchCamera() {

    }

    @Override
    public boolean toggleAutoFocus() {
        return false;
    }

    @Override
    public void setWhiteBalanceModeValue(int value) {

    }

    @Override
    public int getTemperatureValue() {
        return 0;
    }

    @Override
    protected void minusZoom() {

    }

    @Override
    protected int getMaxExposureValue() {
        return 0;
    }

    @Override
    protected void plusZoom() {

    }

}
