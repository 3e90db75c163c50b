package welsazo.nlt.com.welsazo.widget.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.camera.OldCamera;

/**
 * Кольцо фокуса.
 * <p>Положение кольца задаёт точку фокусировки камеры,
 * {@link #setFocusImage} показывает результат фокусировки.</p>
 */
public class FocusDragRing extends DragRing {

    private static final String LOG_TAG = FocusDragRing.class.getSimpleName();

    public FocusDragRing(Context context) {
        super(context);
    }

    public FocusDragRing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusDragRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setFocusImage(true);
    }

    /**
     * Устанавливает изображение для виджета
     * <p>Два вида изображения: удачный фокус и неудачный фокус.</p>
     * @param b Каким был результат фокуса. {@code true}: изображение для успеха, {@code false}: изображение для неудачи
     */
    public void setFocusImage(boolean b) {
        if(b)
            setImageResource(R.drawable.hud_focus_ring_success);
        else
            setImageResource(R.drawable.hud_focus_ring_fail);
    }

    /**
     * x and y are the wanted center; the view is shifted by half its size.
     */
    public void setPosition(float x, float y) {
        setX(x - (getWidth()/2f));
        setY(y - getHeight()/2f);
        applyFocusPoint();
    }

    private void applyFocusPoint() {
        if(mCamManager==null)
            return;

        /**Center of the ring*/
        float focusX = getX() + getWidth()/2;
        float focusY = getY() + getHeight()/2;

        /**Translate the focus point relative to the center of the displayed surface view*/
        float maxCameraDriverRange = 2000f;
        // The cast throws if the manager is an AbstractCamera that is not an OldCamera.
        float cameraX = ((OldCamera)mCamManager).getViewSize().getWidth();
        float cameraY = ((OldCamera)mCamManager).getViewSize().getHeight();

        // Maps the center to -1000..1000 across the preview, e.g. focusX 810 on a 1080-wide view
        // gives (810-540)/1080*2000 = 500.
        float x = (focusX - cameraX/2f) / cameraX * maxCameraDriverRange;
        Log.w(LOG_TAG, "x " + x);
        float y = (focusY - cameraY/2f) / cameraY * maxCameraDriverRange;
        Log.w(LOG_TAG, "y " + y);

        mCamManager.focusOnTouch((int)x, (int)y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The result is ignored; the focus point is sent on every release, even after a rejected
        // drag.
        super.onTouch(v, event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            applyFocusPoint();
        }
        return true;
    }
}
