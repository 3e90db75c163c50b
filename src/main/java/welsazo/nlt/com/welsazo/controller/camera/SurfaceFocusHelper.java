/*
 * Turns touches on the camera screen's focus-controls layer into actions on the camera controller.
 * Lifting a finger focuses the back camera at that point, resets white balance to auto and shows a
 * round brightness seekbar there, which a Handler removes after a delay. A two-finger touch
 * instead places the focus and exposure drag rings under the two fingers. The isRingsShown counter
 * keeps the finger lift that ends a two-finger gesture from counting as a tap. Views are looked up
 * in the activity passed as context, and the controller is cast to OldCamera on taps.
 */
package welsazo.nlt.com.welsazo.controller.camera;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.CameraActivity;
import welsazo.nlt.com.welsazo.widget.CircularSeekBar;
import welsazo.nlt.com.welsazo.widget.camera.ExposureDragRing;
import welsazo.nlt.com.welsazo.widget.camera.FocusDragRing;

class SurfaceFocusHelper {
    protected ExposureDragRing exposureDragRing;
    protected FocusDragRing focusDragRing;
    public FrameLayout draggableControlsLayout;
    protected CircularSeekBar seekbar = null;
    Context context;
    private RelativeLayout rootActivityLayout;
    private boolean isAutoFocus;
    private final AbstractCamera abstractCamera;
    /**
     * Set to 2 by a two-finger event and lowered by one on each other non-lift event; taps count
     * only at 0.
     */
    private int isRingsShown;
    /**
     * A Handler built without a Looper posts to the thread that created it, so the hide task runs
     * on the UI thread that shows the seekbar.
     */
    private final Handler hideHandler = new Handler();
    private final Runnable hideSeekbarTask = new Runnable() {
        @Override
        public void run() {
            hideSeekbar();
        }
    };


    public SurfaceFocusHelper(Context context, AbstractCamera controller) {
        this.context = context;
        this.abstractCamera = controller;
        // Created once and reused; it is attached to the root layout only while shown.
        seekbar = new CircularSeekBar(context);
        seekbar.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
        exposureDragRing = ((Activity) context).findViewById(R.id.ring_exposure);
        focusDragRing = ((Activity) context).findViewById(R.id.ring_focus);
        draggableControlsLayout = ((Activity) context).findViewById(R.id.surface_focus_controls);
        draggableControlsLayout.setOnTouchListener(controller);
        rootActivityLayout = ((Activity) context).findViewById(R.id.camera_activity_root_layout);
        exposureDragRing.setManager(controller);
        focusDragRing.setManager(controller);
        // Both rings receive the screen height first, then the width.
        focusDragRing.setDisplayDimens(controller.screenHeight, controller.screenWidth);
        exposureDragRing.setDisplayDimens(controller.screenHeight, controller.screenWidth);
    }

    public void hideSeekbar() {
        rootActivityLayout.removeView(seekbar);
    }

    private void showSeekbar() {
        // Adding only when absent keeps the same view from being added twice.
        if (isNoSeekbars()) {
            rootActivityLayout.addView(seekbar, new RelativeLayout.LayoutParams(300, 300));
            // The seekbar hides itself 4 seconds after it is last shown; a hide still pending from
            // an earlier showing is dropped.
            hideHandler.removeCallbacks(hideSeekbarTask);
            hideHandler.postDelayed(hideSeekbarTask, 4000);
        }
    }

    /**
     * Initiate seekbar
     *
     * @param event      MotionEvent
     * @param maxExposeV maximum brightness value
     */
    private void initSeekbarToShow(MotionEvent event, final int maxExposeV) {
        // Offsets by half the seekbar's size so that its centre sits at the touch.
        float x = event.getX() - (seekbar.getWidth() / 2);
        float y = event.getY() - (seekbar.getHeight() / 2);
        seekbar.setY(y);
        seekbar.setX(x);
        seekbar.mStartAngle = 0;
        seekbar.mEndAngle = 0;
        seekbar.mCircleXRadius = 300;
        seekbar.mCircleYRadius = 300;
        seekbar.mCustomRadii = true;
        // Progress runs from 0 to twice the maximum, offset by the maximum: with a maximum of 12,
        // a brightness of -3 shows as 9, and progress 20 sets +8.
        seekbar.mMax = maxExposeV * 2;
        seekbar.mPointerAlphaOnTouch = 100;
        seekbar.setProgress(abstractCamera.getBrightnessValue() + maxExposeV);
        // Each tap installs a new listener that replaces the one set before.
        seekbar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                int changedValue = progress - maxExposeV;
                abstractCamera.setBrightnessValue(changedValue);
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
            }
        });
    }

    private void showDragRings(MotionEvent event) {
        ((CameraActivity) context).controlSeekbar.setSBVisibility(View.GONE);
        focusDragRing.setVisibility(View.VISIBLE);
        exposureDragRing.setVisibility(View.VISIBLE);
        focusDragRing.setX(event.getX());
        focusDragRing.setY(event.getY());
        // The second pointer is looked up by id, so the exposure ring follows the second finger
        // while the focus ring sits under the first.
        final int pointerId = event.getPointerId(1);
        int pointerIndex = event.findPointerIndex(pointerId);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        exposureDragRing.setX(x);
        exposureDragRing.setY(y);
    }

    public void hideDragRings() {
        ((CameraActivity) context).controlSeekbar.setSBVisibility(View.GONE);
        focusDragRing.setVisibility(View.INVISIBLE);
        exposureDragRing.setVisibility(View.INVISIBLE);
    }

    private boolean isNoSeekbars() {
        return rootActivityLayout.indexOfChild(seekbar) == -1;
    }

    /**
     * Manage touch on preview screen.
     * Touch - focus and show the brightness seekbar.
     * Two fingers - show the focus and exposure rings.
     */
    public void handleSurfaceFocusControls(View v, MotionEvent event) {
        // Touches from other views passed in with the same listener are ignored.
        if (v.getId() == R.id.surface_focus_controls) {
            final float touchPointX, touchPointY, width, height;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A lift is treated as a tap only once the counter has returned to 0 after a
                // two-finger gesture.
                if (isRingsShown == 0) {
                    // Only camera 0 gets touch focus, which matches focusOnTouch skipping camera
                    // 1.
                    if (AbstractCamera.currentCamID == 0) {
                        if (!isAutoFocus) {
                            // The tapped point itself; the seekbar's offset only places the seekbar.
                            touchPointX = event.getX();
                            touchPointY = event.getY();
                            width = ((OldCamera) abstractCamera).getViewSize().getWidth();
                            height = ((OldCamera) abstractCamera).getViewSize().getHeight();
                            // Maps view pixels to camera area space, -1000 to 1000. In a 1080x1920
                            // view, a tap at (810, 480) gives (500, -500).
                            float focusX = (touchPointX - width / 2) / width * 2000;
                            float focusY = (touchPointY - height / 2) / height * 2000;
                            // A failed focus is only printed, so the seekbar still appears.
                            try {
                                abstractCamera.focusOnTouch((int) focusX, (int) focusY);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    initSeekbarToShow(event, AbstractCamera.maxExposureValue);
                    hideDragRings();
                    ((OldCamera)abstractCamera).setDefaultSettings();
                    showSeekbar();
                }
            } else if (event.getPointerCount() == 2) {
                showDragRings(event);
                hideSeekbar();
                isRingsShown = 2;
            } else {
                // After a two-finger gesture, a plain tap without moves sends a down (counter to
                // 1) and an ignored lift; the next down brings the counter to 0, so that tap's
                // lift counts.
                if (isRingsShown > 0) isRingsShown--;
            }
        }
    }

}
