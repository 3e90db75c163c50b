/*
 * An image view that the user drags around the screen; it is its own touch listener, registered
 * after inflation. A press raises alpha from 0.8 to 1, and each move shifts the view by how far
 * the raw pointer has moved since the last accepted position. A move is rejected if the new
 * top-left corner falls inside any of the camera manager's controlAreaLimits rectangles or outside
 * the screen size from setDisplayDimens. Both setManager and setDisplayDimens must be called
 * before dragging.
 */
package welsazo.nlt.com.welsazo.widget.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import welsazo.nlt.com.welsazo.controller.camera.AbstractCamera;

/**
 * Перетаскиваемое кольцо-индикатор камеры.
 * <p>Кольцо можно перетаскивать в пределах экрана вне запрещённых областей камеры.</p>
 */
public class DragRing extends ImageView implements View.OnTouchListener {

    private static final String LOG_TAG = DragRing.class.getSimpleName();


    private static final String TAG = "DragRing";
    private static final int ANIMATION_DURATION = 120;

    private static final float IDLE_ALPHA = 0.8f;

    /**
     * Raw screen coordinates of the last accepted pointer position; rejected moves leave them
     * unchanged.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Zero until setDisplayDimens is called, and then the bounds check rejects every move.
     */
    private int screenH;
    private int screenW;
    protected AbstractCamera mCamManager;

    public DragRing(Context context) {
        super(context);
    }

    public DragRing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOnTouchListener(this);
        setAlpha(IDLE_ALPHA);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = event.getRawX();
            mLastY = event.getRawY();
            animatePressDown();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // Raw coordinates are used because the view's own coordinates shift as it moves. For
            // example, getX 100 and a raw move from 200 to 215 give x 115.
            float x = getX() + (event.getRawX() - mLastX);
            float y = getY() + (event.getRawY() - mLastY);
            
            // Only the top-left corner is tested against the limit rectangles.
            if (containsLimits((int)x, (int)y))
            	return false;
            	/** move only inside the screen */
            if(x> 0 && x<screenW-v.getWidth() && y>0 && y<screenH-v.getHeight()){
            	setX(x);
                setY(y);

                mLastX = event.getRawX();
                mLastY = event.getRawY();
            } else {
                return false;
            }
            
        } else if(event.getActionMasked() == MotionEvent.ACTION_UP){
            animatePressUp();
        }
        return true;
    }

    /**
     * Every rectangle is checked and each hit is logged; mCamManager must already be set.
     */
    private boolean containsLimits(int x, int y) {
    	
    	boolean result = false;
    	
    	for ( Rect r : mCamManager.controlAreaLimits) {
    		
    		if(r.contains(x, y)) {
    			result = true;
    			Log.i(LOG_TAG, r.flattenToString()+ " " + result);
    		}
    	}
    	Log.i(LOG_TAG, "----return   " + result);
		return result;
	}

	public void animatePressDown() {
        //animate alpha
    	animate().alpha(1).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * Also undoes any rotation added by animateWorking.
     */
    public void animatePressUp() {
        //animate alpha and rotation
        	animate().alpha(IDLE_ALPHA).rotation(0).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * Adds 45 degrees to the current rotation, slowing toward the end.
     */
    public void animateWorking(long duration) {
    	animate()
    		.rotationBy(45)
    		.setDuration(duration)
    		.setInterpolator(new DecelerateInterpolator())
    		.start();
    	
    }

    /**
     * Height comes first, then width.
     */
    public void setDisplayDimens(int h, int w) {
        screenH = h;
        screenW = w;
    }

    public void setManager(AbstractCamera camMan) {
        this.mCamManager = camMan;
    }

}
