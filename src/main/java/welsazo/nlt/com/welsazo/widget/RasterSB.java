/*
 * A SeekBar that ignores touch and paints its progress as a strip of coloured segments instead of
 * the standard track and thumb. While setIsIncrementing(true) is in effect, each onDraw pass
 * widens the current segment by delta pixels, where delta is the width read in init divided by the
 * max. A colour change requested through changeColorOfSeekBar or update is applied on the next
 * draw. That draw freezes the current segment, with copies of its rectangle and paint, into the
 * rectangles list and starts a new segment in the new colour. clearProgress drops all segments and
 * resets the drawing position.
 */
package welsazo.nlt.com.welsazo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

import welsazo.nlt.com.welsazo.R;

import java.util.ArrayList;

public class RasterSB extends SeekBar {
    Paint progressPaintSB;
    Rect progressRectSB;
    /**
     * Pixels added per draw pass; set only in setMax from progressBarWidth.
     */
    private double delta;
    private int progressBarWidth;
    private int progressBarHeight;
    private boolean isChanged = false;
    private int startPositionX = 0;
    /**
     * Segments already finished in an earlier colour; each is redrawn on every pass, beneath the
     * current segment.
     */
    private ArrayList<PreviousRect> rectangles = new ArrayList<>();
    /**
     * Starts at -1 so the first changeColorOfSeekBar call, made by init with 0, always counts as a
     * change.
     */
    private int newColorIndex = -1;
    private static final String TAG = "RasterSB";
    /**
     * Every colour index passed to init, changeColorOfPaint or changeColorOfSeekBar must be 0 to
     * 3, or the array lookup throws.
     */
    public static int[] colors = {R.color.frame_0, R.color.frame_1, R.color.frame_2, R.color.frame_3};
    private int i = 0;
    boolean isIncrementing;
    int endPositionX = 0;
    int count = 0;
    double tail = 0;

    public RasterSB(Context context) {
        super(context);
        init(0);
    }

    public RasterSB(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(0);
    }

    public RasterSB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(0);
    }

    /**
     * Because newColorIndex starts at -1, this leaves a change pending, so the first incrementing
     * draw freezes its first step as a segment in colors[selectedItemId].
     */
    public void init(int selectedItemId) {
        progressPaintSB = new Paint();
        progressPaintSB.setColor(getResources().getColor(colors[selectedItemId]));
        changeColorOfSeekBar(selectedItemId);
        progressRectSB = new Rect();
        progressBarWidth = this.getWidth();
        progressBarHeight = this.getHeight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Consuming every event here keeps touches from reaching SeekBar, so the user cannot move
        // the progress.
        return true;
    }

    /**
     * Recolours the current segment at once; changeColorOfSeekBar instead defers the switch until
     * the next draw and keeps earlier segments in their colour.
     */
    public void changeColorOfPaint(int position) {
        if (progressPaintSB == null) {
            progressPaintSB = new Paint();
        }
        progressPaintSB.setColor(getResources().getColor(colors[position]));
    }

    /**
     * Holds copies made in onDraw, so later changes to progressRectSB or progressPaintSB leave a
     * frozen segment as it was.
     */
    public class PreviousRect {
        public Rect rect;
        public Paint paint;

        public PreviousRect(Rect rect, Paint paint) {
            this.rect = rect;
            this.paint = paint;
        }
    }

    /**
     * Asking again for the last requested index does nothing; a new index is held until onDraw
     * applies it.
     */
    public void changeColorOfSeekBar(int colorId) {
        if (colorId != newColorIndex) {
            isChanged = true;
            newColorIndex = colorId;
        }
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        // For example, a width of 300 and a max of 120 give a delta of 2.5 pixels per pass.
        delta = (double) progressBarWidth/max;
    }

    /**
     * super.onDraw is not called. The widget grows by one step per redraw, whatever the progress
     * value is.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isIncrementing) {
            // The whole pixels of delta+tail are added and the fraction carries over. With delta
            // 2.5, the first pass adds 2 and carries 0.5; the second adds 3 and carries 0.
            int progressItemRightSB = endPositionX  + (int) (delta+tail);
            progressRectSB.set(startPositionX, 0, progressItemRightSB, progressBarHeight);
            // Keeps only the first decimal digit of the fraction, e.g. delta+tail 3.37 gives 0.3.
            tail = ((delta+tail)*10)%10/10;
            // The finished segment is frozen, and the new one starts with zero width at its right
            // edge in the new colour.
            if (isChanged) {
                rectangles.add(new PreviousRect(new Rect(progressRectSB), new Paint(progressPaintSB)));
                Log.i(TAG, "added "+rectangles.get(rectangles.size() - 1).toString());
                startPositionX = progressItemRightSB;
                progressRectSB.set(startPositionX, 0, progressItemRightSB, progressBarHeight);
                progressPaintSB.setColor(getResources().getColor(colors[newColorIndex]));
                isChanged = false;
            }
            for (PreviousRect prev : rectangles) {
                canvas.drawRect(prev.rect, prev.paint);
            }
            canvas.drawRect(progressRectSB, progressPaintSB);
            Log.i(TAG, "on draw: "+(i++)+"|"+getMax());
            // The next pass grows from here.
            endPositionX = progressItemRightSB;
        }
    }

    /**
     * Draws happen only while this flag is true.
     */
    public void setIsIncrementing(boolean incrementing) {
        isIncrementing = incrementing;
    }

    /**
     * Paint colour and newColorIndex are kept, so the next run continues in the last colour. With
     * isIncrementing false, the invalidate leaves the widget blank.
     */
    public void clearProgress() {
        this.setProgress(0);
        rectangles.clear();
        startPositionX = 0;
        isIncrementing = false;
        endPositionX = 0;
        count = 0;
        tail=0;
        invalidate();
    }

    /**
     * Same effect as changeColorOfSeekBar.
     */
    public void update(int selectedItemId) {
        changeColorOfSeekBar(selectedItemId);
    }
}
