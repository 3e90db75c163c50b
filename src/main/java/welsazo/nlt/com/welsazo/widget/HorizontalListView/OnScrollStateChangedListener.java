/*
 * Single-method callback through which a ScrollState value is passed to a listener.
 */
package welsazo.nlt.com.welsazo.widget.HorizontalListView;

public interface OnScrollStateChangedListener {
	void onScrollStateChanged(ScrollState state);
}
