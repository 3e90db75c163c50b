/*
 * Stand-in for the TapBarMenu library widget (not served by any registry): a horizontal container
 * that shows its child controls only while it is opened; closed, it shows only itself as a button.
 */
package com.michaldrabik.tapbarmenulib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class TapBarMenu extends LinearLayout {

    private boolean opened;

    public TapBarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.argb(0xCC, 0x37, 0x47, 0x4F));
        setMinimumWidth((int) (56 * getResources().getDisplayMetrics().density));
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
