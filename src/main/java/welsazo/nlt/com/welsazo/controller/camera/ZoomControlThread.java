/*
 * Runs a repeating zoom loop on the camera's handler while a zoom button is held. A touch-down on
 * the plus or minus button records which button it was, zooms once, and posts this runnable. On
 * each tick the runnable zooms in the recorded direction and re-posts itself after a delay set by
 * the zoom speed. A touch-up or cancel removes the pending callback, which ends the loop.
 */
package welsazo.nlt.com.welsazo.controller.camera;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.SettingsActivity;

/**
 * Repeats zooming while a zoom button is held down, at a delay chosen by the zoom speed.
 */
class ZoomControlThread implements Runnable {
    private final AbstractCamera cameraController;
    /**
     * Delay in milliseconds between ticks. It stays 0 if the constructor gets a speed that matches
     * none of the cases.
     */
    private int zoomSpeedTimeValue;
    /**
     * Starts at -1, which matches neither button. With that value, run() zooms in neither
     * direction but still re-posts itself.
     */
    private int buttonId=-1;

    public ZoomControlThread(final int currentZoomSpeed, final AbstractCamera abstractCamera) {
        this.cameraController = abstractCamera;
        // Faster speeds map to shorter delays. For example, ZOOM_SPEED_2 gives 30 ms, which is
        // roughly 33 zoom steps per second.
        switch (currentZoomSpeed) {
            case SettingsActivity.ZOOM_SPEED_05:
                zoomSpeedTimeValue = 100;
                break;
            case SettingsActivity.ZOOM_SPEED_1:
                zoomSpeedTimeValue = 70;
                break;
            case SettingsActivity.ZOOM_SPEED_2:
                zoomSpeedTimeValue = 30;
                break;
            case SettingsActivity.ZOOM_SPEED_3:
                zoomSpeedTimeValue = 10;
                break;

        }
    }

    @Override
    public void run() {

        if (buttonId == R.id.buttonPlusZoom) {

           cameraController.plusZoom();
        } else if (buttonId == R.id.buttonMinusZoom) {

             cameraController.minusZoom();
        }
        Log.e("Handlers", "Called");
        // Re-posting is what keeps the loop alive; it stops only when removeCallbacks(this) is
        // called.
        cameraController.mHandler.postDelayed(this, zoomSpeedTimeValue);
    }

    public void setButtonId(final int buttonId) {
        this.buttonId = buttonId;
    }

    public void setCurrentZoomSpeed(final int currentZoomSpeed) {
        // Uses the same mapping as the constructor, but an unmatched speed keeps the previous
        // delay. The new delay applies from the next re-post.
        switch (currentZoomSpeed) {
            case SettingsActivity.ZOOM_SPEED_05:
                zoomSpeedTimeValue = 100;
                break;
            case SettingsActivity.ZOOM_SPEED_1:
                zoomSpeedTimeValue = 70;
                break;
            case SettingsActivity.ZOOM_SPEED_2:
                zoomSpeedTimeValue = 30;
                break;
            case SettingsActivity.ZOOM_SPEED_3:
                zoomSpeedTimeValue = 10;
                break;

        }
    }

    public void handleZoomButtonsEvent(final View v, final MotionEvent event) {
        if(v.getId() == R.id.buttonPlusZoom){
            // The id must be set before posting, because run() reads it to choose the direction.
            setButtonId(v.getId());
            switch (event.getAction()) {


                case MotionEvent.ACTION_DOWN: {

                    cameraController.plusZoom();
                    // Posted with no delay, so run() follows almost at once with a second zoom
                    // step before the timed repeats begin.
                    cameraController.mHandler.post(this);
                }
                break;
                // ACTION_UP or a cancelled touch stops the loop.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    // Removes any pending post of this instance, so the next scheduled tick never
                    // runs.
                    cameraController.mHandler.removeCallbacks(this);
                }
                break;

            }
        }else if(v.getId() == R.id.buttonMinusZoom){
            setButtonId(v.getId());
            switch (event.getAction()) {


                case MotionEvent.ACTION_DOWN: {

                    cameraController.minusZoom();
                    cameraController.mHandler.post(this);
                }
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    cameraController.mHandler.removeCallbacks(this);
                }
                break;

            }
        }
    }
}
