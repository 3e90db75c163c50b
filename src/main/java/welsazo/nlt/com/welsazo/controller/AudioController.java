/*
 * Sets a MediaPlayer's left and right volume (0.0 to 1.0) and ties looping to the volume chosen.
 * Muting turns looping off, and every other setter turns it on, so the caller passes the player in
 * on each call.
 */
package welsazo.nlt.com.welsazo.controller;

import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;

public class AudioController {

    private String TAG;

    private ViewPager mAudioTrackPicker;

    // Volume levels range from 0.0 to 1.0
    private final float MAX_VOLUME = 1.0f;
    private final float MIN_VOLUME = 0.0f;


    public void setMinVolume(MediaPlayer mediaPlayer){
        mediaPlayer.setVolume(MIN_VOLUME, MIN_VOLUME);
        // Muting also stops looping, so a silenced track ends after its current pass. Every other
        // setter here turns looping back on.
        setLoopingOFF(mediaPlayer);
    }

    public void setMaxVolume(MediaPlayer mediaPlayer){
        mediaPlayer.setVolume(MAX_VOLUME, MAX_VOLUME);
        setLoopingON(mediaPlayer);
    }

    /**
     * Left & Right adjustable volume for MediaPlayer (0.0f to 1.0f)
     * */
    public void setVolumeLR(MediaPlayer mediaPlayer, float volumeL, float volumeR){
        mediaPlayer.setVolume(volumeL, volumeR);
        setLoopingON(mediaPlayer);
    }

    /**
     * Adjustable volume for MediaPlayer (0.0f to 1.0f)
     * */
    public void setVolume(MediaPlayer mediaPlayer, float volume){
        mediaPlayer.setVolume(volume, volume);
        setLoopingON(mediaPlayer);
    }

    /**
     * The isLooping checks make both looping helpers do nothing when the player is already in the
     * wanted state.
     */
    private void setLoopingON(MediaPlayer mediaPlayer){
        if(!mediaPlayer.isLooping()) {
            mediaPlayer.setLooping(true);
        }
    }

    private void setLoopingOFF(MediaPlayer mediaPlayer){
        if(mediaPlayer.isLooping()) {
            mediaPlayer.setLooping(false);
        }
    }
}
