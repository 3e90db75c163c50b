/*
 * VideoView that handles its own prepare, completion and error callbacks. When the media is
 * prepared it keeps the MediaPlayer, mutes it, seeks to 100 ms and broadcasts
 * COMM_MEDIAPLAYER_READY with its position, so mute and unmute work only after that point.
 */
package welsazo.nlt.com.welsazo.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.enums.Action;

public class Player extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
    private static final String TAG = "Player";
    private MediaPlayer mediaPlayer = null;
    /**
     * Index sent in the ready broadcast and in logs; stays -1 until setPosition is called.
     */
    private int position = -1;
    private String videoPath;

    public Player(Context context, AttributeSet as) {
        super(context, as);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.w(TAG, position + " mediaplayer is ready");
        this.mediaPlayer = mediaPlayer;
        mute();
        seekTo(100);
        BroadcastManager.get().sendBroadcastWithLong(Action.COMM_MEDIAPLAYER_READY.name(), position);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "error in player: " + what + " extra " + extra);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED, releasing MP");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e(TAG, "MEDIA_ERROR_UNKNOWN");
                break;

        }
        // Returning true marks the error as handled, so VideoView neither shows its error dialog
        // nor calls onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "player   onCompletion");
    }


    public void mute() {
        Log.w(TAG, "muting pos " + position);
        setVolume(0);
    }

    public void unmute() {
        Log.w(TAG, "unmuting pos " + position);
        setVolume(100);
    }

    private void setVolume(int pct) {
        // Maps percent to gain on a log curve: 0 gives 0, 100 gives 1 because the log term becomes
        // 0, and 50 gives 1 - ln 50 / ln 100, about 0.15.
        double volumeValue = 100 - pct > 0 ? Math.log(100 - pct) : 0;
        float volume = (float) (1 - (volumeValue/Math.log(100)));
        Log.i(TAG  , "setting pos "  + position  + " volume " + volume);
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        super.setVideoPath(path);
    }
}
