/*
 * Holds process-wide session state as public static fields and runs two device capability probes.
 * performCodecTest opens up to four H.264 (AVC) decoders on the same file at once and reports how
 * many could be configured. performPlayerTest loads the file into up to four TestVideoView
 * instances, waits briefly on playersPreparedLock and returns the prepared counter. Both probes
 * release everything they opened in finally blocks before returning, and both return -1 for an
 * empty or null path.
 */
package welsazo.nlt.com.welsazo.controller;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.iab.IabHelper;
import welsazo.nlt.com.welsazo.widget.TestVideoView;

public class Core {
    private static final String TAG = "Core";

    public static final int INSTANCE_CODE_CHIEF = 0;
    public static final int INSTANCE_CODE_ASSISTANT = 1;

    public static final String SERVICE_INSTANCE_KEY = "_SERVICE_INSTANCE";
    public static final String SERVICE_INSTANCE_DIRECTOR = "_d.";
    public static final String SERVICE_INSTANCE_ASSISTANT = "_a.";
    public static final String SERVICE_REG_TYPE = "_welsazo._tcp";
    public static final String SESSION_KEY = "session_key";
    public static final String SESSION_KEY_VALUE = "0123";

    public static final int SUBSCRIBED_VIDEOS_COUNT = 4;
    public static final int UNSUBSCRIBED_VIDEOS_COUNT = 2;

    public static int testCounts = 0;
    public static int devicesCount = 3;
    public static int maxVideosCount = 4;
    public static int cameraSessionInstanceCode;
    public static boolean sessionFormed = false;
    public static boolean recording = false;
    public static WifiP2pDevice thisDevice;

    public static IabHelper iabHelper;

    //--- device test
    public static int performCodecTest(String fileUrl){
        if(!TextUtils.isEmpty(fileUrl)) {
            MediaExtractor[] extractor = new MediaExtractor[4];
            MediaCodec[] decoder = new MediaCodec[4];
            int j = -1;
            try {
                boolean decodersConfigured = true;
                // Stops at the first position that throws, so no later position is tried once a
                // decoder cannot be opened alongside the earlier ones.
                for (int i = 0; i < 4 && decodersConfigured; i++) {
                    j++;
                    try {
                        extractor[i] = new MediaExtractor();
                        extractor[i].setDataSource(fileUrl);

                        MediaFormat format = null;
                        // Picks the first track whose MIME type is AVC; the decoder below is
                        // configured with that track's format.
                        for (int index = 0; index < extractor[i].getTrackCount(); index++) {
                            format = extractor[i].getTrackFormat(index);

                            String mime = format.getString(MediaFormat.KEY_MIME);
                            if (mime != null) {
                                if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {

                                    break;
                                }
                            }
                        }

                        decoder[i] = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        decoder[i].configure(format, null, null, 0);
                        decoder[i].start();
                        // Asks the started decoder for an input buffer with a 100-microsecond
                        // timeout, exercising it without queueing any data.
                        decoder[i].dequeueInputBuffer(100);

                        Log.w(Core.TAG, "extractor / decoder configured for position " + i);

                    } catch (Exception e) {
                        // the failed position is not counted as configured
                        j--;
                        decodersConfigured = false;
                        Log.e(Core.TAG, "error configuring extractor / decoder for position " + i);
                    }
                }
            } finally {
                //releasing all extractors after test is complete
                for (int i = 0; i < 4; i++) {
                    // Cleanup covers all four positions, including those never reached. Null
                    // entries are skipped.
                    if (extractor[i] != null) {
                        extractor[i].release();
                        extractor[i] = null;
                        Log.i(Core.TAG, "extractor released " + i);
                    }
                    // stop() can throw, for example on a codec that was created but never started.
                    // The inner finally still releases the codec, so no decoder is left held.
                    try {
                        if (decoder[i] != null) {
                            decoder[i].stop();
                        }
                    } catch (Exception e) {
                        Log.e(Core.TAG, "error releasing codec " + i + ": " + e);
                    } finally {
                        if (decoder[i] != null) {
                            decoder[i].release();
                            decoder[i] = null;
                            Log.i(Core.TAG, "codec released " + i);
                        }
                    }
                }
            }

            // j equals i after each increment and drops back by one on failure, so j + 1 is the
            // number of decoders that ran together. A failure at position 2 leaves j = 1 and
            // returns 2. Four successes leave j = 3 and return 4. A failure at position 0 returns
            // 0.
            return j + 1;
        }
        return -1;
    }

    public static int performPlayerTest(TestVideoView[] videoView, Context context, String fileUrl) {
        // The counter is reset before the probe, and the method returns whatever value this field
        // holds after the wait.
        prepared = 0;
        if(!TextUtils.isEmpty(fileUrl)) {
            MediaPlayer[] mp = new MediaPlayer[4];
            try {
                boolean mpStarted = true;
                // Stops at the first view whose setup throws; such a failure also skips the wait
                // below.
                for (int i = 0; i < 4 && mpStarted; i++) {
                    try {
                            videoView[i].setVideoPath(fileUrl);
                            videoView[i].seekTo(50);

                            Log.w(Core.TAG, "player started " + i);
                    } catch (Exception e) {
                        mpStarted = false;
                        Log.e(Core.TAG, "MP error", e);
                    }
                }
                // give the players time to report preparation
                if (mpStarted) {
                    synchronized (playersPreparedLock) {
                        try {
                            // Waits at most 500 ms, and a notify on playersPreparedLock ends the
                            // wait early. The wait happens only when all four views were set up
                            // without an exception.
                            playersPreparedLock.wait(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                //releasing all players after test is complete
                for (int i = 0; i < 4; i++) {
                    try {
                        // Each of the four views is stopped. A null entry, or a stopPlayback that
                        // throws, is skipped so the remaining views are still stopped.
                        if (videoView[i] != null) {
                            videoView[i].stopPlayback();
                        }
                    } catch (Exception e) {
                        Log.e(Core.TAG, "error releasing MP", e);
                    }
                }
            }

            try {
                // Quits the calling thread's Looper, so the probe is meant to run on a thread that
                // has its own Looper. Looper.myLooper() returns null otherwise, and the resulting
                // exception is only logged.
                Looper.myLooper().quit();
            } catch (Exception e) {
                Log.e(Core.TAG, "error reliasing looper", e);
            }
            return prepared;
        }
        return -1;
    }

    /**
     * Monitor that performPlayerTest waits on; a notify on it, made while holding its monitor,
     * cuts the 500 ms wait short.
     */
    public static final Object playersPreparedLock = new Object();
    public static int prepared = 0;
}
