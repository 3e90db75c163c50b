package welsazo.nlt.com.welsazo.controller.VideoUtills;

import android.net.Uri;

/**
 * Converts a clip's video track to the output size, bitrate, frame rate and I-frame interval.
 */
public class VideoResampler {
    private SamplerClip clip;
    private Uri output;
    private int width;
    private int height;
    private int bitRate;
    private int frameRate;
    private int iFrameInterval;

    public void setClipForConvertion(SamplerClip clip) {
        this.clip = clip;
    }

    public void setOutput(Uri output) {
        this.output = output;
    }

    public void setOutputResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOutputBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setOutputFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setOutputIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public void start() throws InterruptedException {
    }

    public void interrupt() {
    }
}
