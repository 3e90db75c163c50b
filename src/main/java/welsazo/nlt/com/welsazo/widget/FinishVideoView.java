/*
 * Extends VideoView so that each start or pause call also notifies an optional PlayPauseListener.
 */
package welsazo.nlt.com.welsazo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FinishVideoView extends VideoView {
    private static final String TAG = "FinishVideoView";
    private PlayPauseListener mListener;

    public FinishVideoView(Context context) {
        super(context);
    }

    public FinishVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public interface PlayPauseListener {
        void onVideoViewPlay();
        void onVideoViewPause();
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void pause() {
        // The listener runs after the base call, so it sees the new state; with no listener set,
        // the call behaves like plain VideoView.
        super.pause();
        if (mListener != null) {
            mListener.onVideoViewPause();
        }
    }

    @Override
    public void start() {
        super.start();
        if (mListener != null) {
            mListener.onVideoViewPlay();
        }
    }
}
