package welsazo.nlt.com.welsazo.widget.HorizontalListView;

/** Indicates the views corresponding to {@link AdapterView} are currently in one of three states:
 * 
 * <ul>
 * <li>
 * <code>{@link #SCROLL_STATE_IDLE}</code>: AdapterView is not currently scrolling.
 * </li>
 * <li>
 * <code>{@link #SCROLL_STATE_TOUCH_SCROLL}</code>: The user is actively scrolling the AdapterView
 * with his finger.
 * </li>
 * <li>
 * <code>{@link #SCROLL_STATE_FLING}</code>: AdapterView's current scrolling movement is the result 
 * of a <code>fling</code> action (the user scrolls with his finger and lifts it).
 * </li>
 * </ul>
 */
public enum ScrollState{
	
	/** The user is not interacting and the view is not scrolling. */
   SCROLL_STATE_IDLE,
    
   /** The user is scrolling HorizontalListView */
   SCROLL_STATE_TOUCH_SCROLL, 
    
   /** The user had previously been scrolling using touch and performed a fling. */
   SCROLL_STATE_FLING;
}
