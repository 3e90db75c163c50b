package welsazo.nlt.com.welsazo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: the track runs clockwise from mStartAngle to mEndAngle (equal angles make a
 * whole circle), and dragging along it sets the progress from 0 to mMax.
 */
public class CircularSeekBar extends View {

    public float mStartAngle = 270;
    public float mEndAngle = 270;
    public float mCircleXRadius = 100;
    public float mCircleYRadius = 100;
    public boolean mCustomRadii;
    public int mMax = 100;
    public int mPointerAlphaOnTouch = 255;

    private int progress;
    private boolean tracking;
    private OnCircularSeekBarChangeListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    public CircularSeekBar(Context context) {
        super(context);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.argb(0x88, 0xFF, 0xFF, 0xFF));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.rgb(0xFD, 0xD8, 0x35));
        pointerPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(mMax, progress));
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener l) {
        listener = l;
    }

    private float sweep() {
        float sweep = (mEndAngle - mStartAngle + 360) % 360;
        return sweep == 0 ? 360 : sweep;
    }

    private void updateBounds() {
        float inset = trackPaint.getStrokeWidth() * 2;
        float rx = getWidth() / 2f - inset;
        float ry = getHeight() / 2f - inset;
        if (mCustomRadii) {
            rx = Math.min(rx, mCircleXRadius / 2f);
            ry = Math.min(ry, mCircleYRadius / 2f);
        }
        bounds.set(getWidth() / 2f - rx, getHeight() / 2f - ry, getWidth() / 2f + rx, getHeight() / 2f + ry);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateBounds();
        float progressSweep = mMax == 0 ? 0 : sweep() * progress / mMax;
        canvas.drawArc(bounds, mStartAngle, sweep(), false, trackPaint);
        canvas.drawArc(bounds, mStartAngle, progressSweep, false, progressPaint);
        double angle = Math.toRadians(mStartAngle + progressSweep);
        pointerPaint.setAlpha(tracking ? mPointerAlphaOnTouch : 255);
        canvas.drawCircle(bounds.centerX() + (float) (bounds.width() / 2 * Math.cos(angle)),
                bounds.centerY() + (float) (bounds.height() / 2 * Math.sin(angle)),
                trackPaint.getStrokeWidth() * 2, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                if (listener != null) listener.onStartTrackingTouch(this);
                moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (listener != null) listener.onStopTrackingTouch(this);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The angle of the touch from the centre, clockwise from mStartAngle, becomes the progress.
     */
    private void moveTo(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        float fromStart = (float) ((angle - mStartAngle + 720) % 360);
        if (fromStart > sweep()) {
            return;
        }
        setProgress(Math.round(fromStart / sweep() * mMax));
        if (listener != null) {
            listener.onProgressChanged(this, progress, true);
        }
    }
}
