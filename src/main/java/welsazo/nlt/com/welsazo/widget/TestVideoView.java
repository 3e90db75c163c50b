/*
 * A VideoView tagged with an index whose playback callbacks keep the shared counter Core.prepared:
 * it goes up and playback starts when the media is prepared, and it goes down on an error. Only
 * the view with index 3 also notifies Core.playersPreparedLock after it is prepared.
 */
package welsazo.nlt.com.welsazo.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.VideoView;

import welsazo.nlt.com.welsazo.controller.Core;

public class TestVideoView extends VideoView {

    private static final String TAG = "TestView";
    public int index;
    public TestVideoView(Context context, final int index) {
        super(context);
        this.index = index;

        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "erorr in view "+index +": what "+what+" extra "+extra);
                Core.prepared--;
                // Returning true reports the error as handled, so the completion listener is not
                // called.
                return true;
            }
        });

        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.w(TAG, "view "+index+" prepared");
                Core.prepared++;
                // Playback starts as soon as this view is prepared, without waiting for the other
                // views.
                start();

                // Only the view with index 3 wakes a thread waiting on Core.playersPreparedLock; notify wakes a
                // single waiter.
                if (index == 3) {
                    synchronized (Core.playersPreparedLock){
                        Core.playersPreparedLock.notify();
                    }
                }
            }
        });
    }
}
