package welsazo.nlt.com.welsazo.widget.HorizontalListView;

import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards gesture callbacks to the given HorizontalListView, which holds the scroll and click
 * state.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener{
	private HorizontalListView instance;
	public GestureListener(HorizontalListView instance){
		this.instance=instance;
	}
	@Override
    public boolean onDown(MotionEvent e) {
        return instance.onDown(e);
    }
	
	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return instance.onFling(e1, e2, velocityX, velocityY);
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	// Keeps an enclosing list from taking over the touch while this list scrolls sideways.
    	instance.requestParentListViewToNotInterceptTouchEvents(true);
    	instance.setCurrentScrollState(ScrollState.SCROLL_STATE_TOUCH_SCROLL);
    	instance.unpressTouchedChild();
        
        // Positive distanceX moves the content left; the new offset is applied on the next layout
        // pass.
        instance.mNextX += (int) distanceX;
        
        instance.updateOverscrollAnimation(Math.round(distanceX));
        
        instance.requestLayout();
        return true;
    }
    
    @Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
    	instance.unpressTouchedChild();
    	
	    AdapterView.OnItemClickListener listener= instance.getOnItemClickListener();
	    // A negative index means the tap hit no child.
	    int index=instance.getChildIndex((int)e.getX(),(int) e.getY());
	    if(index>=0 && !instance.mBlockTouchAction){
	        View child=instance.getChildAt(index);
	        // Children are indexed from the first visible one, so the adapter position adds
	        // mLeftViewAdapterIndex.
	        int position=instance.mLeftViewAdapterIndex+index;
	        if(listener!=null){
	        	listener.onItemClick(instance, child,position, instance.mAdapter.getItemId(position));
	            return true;
	        }
	    }
	    // Reached when the tap hit no child or no item listener is set; a whole-view click
	    // listener then fires.
	    if(instance.mOnClickListener!=null && !instance.mBlockTouchAction){
	    	instance.mOnClickListener.onClick(instance);
	    }
	    return false;
	}
 @Override
 public void onLongPress(MotionEvent e) {
 	instance.unpressTouchedChild();
     
 	int index = instance.getChildIndex((int)e.getX(), (int)e.getY());
     if(index>=0&& !instance.mBlockTouchAction){
         View child = instance.getChildAt(index);
         AdapterView.OnItemLongClickListener listener = instance.getOnItemLongClickListener();
         if(listener!=null){
             int position = instance.mLeftViewAdapterIndex+index;
             boolean handled = listener.onItemLongClick(instance, child, position, instance.mAdapter.getItemId(position));
             // Haptic feedback only when the listener reports the long press as handled.
             if(handled){
                 instance.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
             }
         }
     }
 }
}
