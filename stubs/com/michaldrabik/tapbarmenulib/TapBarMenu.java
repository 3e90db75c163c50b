/*
 * Stand-in for the TapBarMenu library widget (not served by any registry): a horizontal container
 * that shows its child controls only while it is opened; closed, it shows only itself as a button.
 */
package com.michaldrabik.tapbarmenulib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class TapBarMenu extends LinearLayout {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean opened;

    public TapBarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.argb(0xCC, 0x37, 0x47, 0x4F));
        setMinimumWidth((int) (56 * getResources().getDisplayMetrics().density));
        setWillNotDraw(false);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Closed, the bar is a button with the word Menu. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!opened) {
            canvas.drawText("Menu", getWidth() / 2f, (getHeight() - labelPaint.ascent() - labelPaint.descent()) / 2f, labelPaint);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showChildren();
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        opened = true;
        showChildren();
    }

    public void close() {
        opened = false;
        showChildren();
    }

    public void toggle() {
        if (opened) {
            close();
        } else {
            open();
        }
    }

    private void showChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(opened ? View.VISIBLE : View.GONE);
        }
    }
}
