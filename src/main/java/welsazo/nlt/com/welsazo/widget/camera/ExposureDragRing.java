package welsazo.nlt.com.welsazo.widget.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.camera.OldCamera;

/**
 * Exposure ring: where it is released sets the point the camera meters exposure on.
 */
public class ExposureDragRing extends DragRing {

    public ExposureDragRing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setImageResource(R.drawable.hud_exposure_ring);
    }

    /**
     * Maps the ring's centre to the camera's -1000..1000 space, as FocusDragRing does for focus.
     */
    private void applyExposurePoint() {
        if (mCamManager == null)
            return;

        float centerX = getX() + getWidth() / 2;
        float centerY = getY() + getHeight() / 2;

        float maxCameraDriverRange = 2000f;
        float cameraX = ((OldCamera) mCamManager).getViewSize().getWidth();
        float cameraY = ((OldCamera) mCamManager).getViewSize().getHeight();

        float x = (centerX - cameraX / 2f) / cameraX * maxCameraDriverRange;
        float y = (centerY - cameraY / 2f) / cameraY * maxCameraDriverRange;

        mCamManager.setExposurePoint((int) x, (int) y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            applyExposurePoint();
        }
        return true;
    }
}
