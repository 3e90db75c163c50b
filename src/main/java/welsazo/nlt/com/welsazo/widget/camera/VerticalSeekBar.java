/*
 * Turns a standard SeekBar into a vertical one: width and height are swapped in measuring and
 * sizing, and the canvas is rotated so the track runs bottom to top. Touches are mapped from their
 * Y position to progress, with the top end at the maximum. After the progress changes, the user's
 * value is passed to the registered callback. A state code selects temperature or exposure mode,
 * which sets the range, label text, thumb drawable and starting progress read from an
 * AbstractCamera. Call setTitleView and setOnProgressChangedFromUser before setState or the first
 * touch, and call setRootView before setLayoutGravity.
 */
package welsazo.nlt.com.welsazo.widget.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.controller.camera.AbstractCamera;

public class VerticalSeekBar extends SeekBar {

    /**
     * Mode codes shared by setState, setRange, setName, changeThumb and setProgressState; any
     * other value leaves those methods without effect.
     */
    public static final int TEMPERATURE = 1;
    public static final int EXPOSURE = 2;
    private static final int LOCATION_LEFT = 1;
    private static final int LOCATION_RIGHT = 2;
    public VerticalTextView nameTextView;
    OnProgressChangedFromUser onProgressChangedFromUser;
    private int state;
    private RelativeLayout rootView;
    private VerticalSeekBar seekBarView;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The swapped sizes are passed back through onSizeChanged so the superclass recomputes the
        // thumb position along the vertical track.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onDraw(Canvas c) {
        // After rotating by -90 and translating by -height, the horizontal drawing fills the view
        // with progress 0 at the bottom and the maximum at the top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    public void setGravity(int gravity) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        params.gravity = gravity;
        setLayoutParams(params);
    }

    public void changeThumb(int type) {
        switch (type) {
            case TEMPERATURE:
                setThumb(getResources().getDrawable(R.drawable.camera_controls_temperature_thumb));
                break;
            case EXPOSURE:
                setThumb(getResources().getDrawable(R.drawable.camera_controls_exposure_duration_thumb));
                break;
        }
        // Recompute the thumb position for the rotated size
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

	/* Controller */

    public void setRange(int controlType) {
        if (controlType == EXPOSURE) {
            // The range is doubled so a brightness from -m to +m fits as progress 0 to 2m;
            // setProgressState adds m back. With m = 12, brightness -12 maps to 0, 0 to 12 and 12
            // to 24.
            setMax(AbstractCamera.maxExposureValue * 2);
        } else if (controlType == TEMPERATURE) {
            // With n supported values, progress runs from 0 to n - 1.
            setMax(AbstractCamera.supportedWhiteBalanceValue - 1);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets height as width, so it lays out the track along the view's long
        // side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specs are swapped for the superclass, then its result is swapped back so the view
        // reports a tall, narrow size.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Y is inverted against the height, so the top gives max. With max 24, height 400
                // and y = 100, progress = 24 - 6 = 18.
                int i = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(i);
                // Fires only for touch input, with the clamped progress; the listener must be set
                // before the first touch.
                onProgressChangedFromUser.onProgressChangedFromUser(getProgress());
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        return true;
    }

    public void setName(int controlType) {
        switch (controlType) {
            case TEMPERATURE:
                nameTextView.setText("Temperature");
                break;
            case EXPOSURE:
                nameTextView.setText("Exposure");
                break;
        }
    }

    public void setSBVisibility(int visibility) {
        this.setVisibility(visibility);
        nameTextView.setVisibility(visibility);
    }

    public void setProgressState(int controlType, AbstractCamera cameraController) {
        switch (controlType) {
            case TEMPERATURE:
                int progress = cameraController.getTemperatureValue();
                Log.i("CameraActivity", "progress by state : " + progress);
                // A temperature value of -1 puts the thumb in the middle instead of at a stored
                // position.
                if (progress == -1) {
                    setProgressInMiddle();
                } else {
                    setProgress(progress);
                }
                break;
            case EXPOSURE:
                // Shifts brightness by maxExposureValue into the non-negative range set by
                // setRange.
                setProgress(cameraController.getBrightnessValue() + AbstractCamera.maxExposureValue);
                break;
        }
    }

    public void setProgressInMiddle() {
        // Only acts in temperature mode; with 8 supported values progress becomes 4.
        if (state == TEMPERATURE) {
            setProgress(AbstractCamera.supportedWhiteBalanceValue / 2);
            changeThumb(TEMPERATURE);
        }
    }

    public void setState(int state, AbstractCamera cameraController) {
        // State is stored first because setProgressInMiddle checks it, and the range is set before
        // the progress so the new value is not clamped to the old maximum.
        this.state = state;
        setRange(state);
        setName(state);
        changeThumb(state);
        setProgressState(state, cameraController);
    }

    public int getState() {
        return state;
    }

    public void showSeekbar() {
        setVisibility(View.VISIBLE);
    }

    public void setTitleView(VerticalTextView titleView) {
        this.nameTextView = titleView;
    }

    public void setLayoutGravity(int gravity) {
        // START aligns the container left and puts the label after it; END only aligns the
        // container right. Both edit the existing params, so rules from earlier calls remain.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
        RelativeLayout.LayoutParams textViewparams = (RelativeLayout.LayoutParams) nameTextView.getLayoutParams();
        RelativeLayout.LayoutParams seekbarParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (gravity == Gravity.START) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rootView.setLayoutParams(params);
            textViewparams.addRule(RelativeLayout.END_OF, R.id.control_seekbar_container);
            nameTextView.setLayoutParams(textViewparams);
        } else if (gravity == Gravity.END) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rootView.setLayoutParams(params);
        }
    }

    public void setRootView(RelativeLayout rootView) {
        this.rootView = rootView;
    }

    public void setSeekBarView(VerticalSeekBar seekBarView) {
        this.seekBarView = seekBarView;
    }

    public void setOnProgressChangedFromUser(OnProgressChangedFromUser onProgressChangedFromUser) {
        this.onProgressChangedFromUser = onProgressChangedFromUser;
    }

    /**
     * Callback fired only from onTouchEvent, never from setProgress calls in code.
     */
    public interface OnProgressChangedFromUser {
        public void onProgressChangedFromUser(int progress);
    }
}
