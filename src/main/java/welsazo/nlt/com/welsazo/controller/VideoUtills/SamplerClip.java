package welsazo.nlt.com.welsazo.controller.VideoUtills;

import android.net.Uri;

/**
 * The clip a VideoResampler converts, with the index its progress is reported under.
 */
public class SamplerClip {
    private final Uri uri;
    /**
     * The index under which this clip's COMM_VIDEO_CONVERTING_UPDATE progress is reported.
     */
    private final int index;

    public SamplerClip(Uri uri, int index) {
        this.uri = uri;
        this.index = index;
    }

    public Uri getUri() {
        return uri;
    }

    public int getIndex() {
        return index;
    }
}
