/*
 * Stand-in for the CircleProgressView library widget (not served by any registry): draws a ring
 * whose arc shows a value from 0 to 100, or an endless turning arc while spinning.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private static final float MAX_VALUE = 100f;
    private static final float SPIN_ARC = 90f;
    private static final float SPIN_STEP = 8f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private float value;
    private boolean spinning;
    private float spinAngle;
    private int barColor = Color.rgb(0x1E, 0x88, 0xE5);
    private int spinBarColor = Color.rgb(0xFF, 0x98, 0x00);

    /**
     * Unlike the library widget, which styles itself from its own XML attributes, this stub takes
     * nothing from attrs beyond what View reads, so the stroke is always 6 dp and the colours are
     * the defaults above.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(stroke);
        rimPaint.setColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(stroke);
    }

    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(MAX_VALUE, value));
        invalidate();
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    public void setBarColor(int color) {
        barColor = color;
        invalidate();
    }

    public void setSpinBarColor(int color) {
        spinBarColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = rimPaint.getStrokeWidth();
        circle.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(circle, 0, 360, false, rimPaint);
        if (spinning) {
            barPaint.setColor(spinBarColor);
            canvas.drawArc(circle, spinAngle, SPIN_ARC, false, barPaint);
            spinAngle = (spinAngle + SPIN_STEP) % 360;
            postInvalidateOnAnimation();
        } else {
            barPaint.setColor(barColor);
            canvas.drawArc(circle, -90, 360 * value / MAX_VALUE, false, barPaint);
        }
    }
}
