/*
 * Converts one video in the background. A VideoResampler gets the source clip and the output URI,
 * is set to a resolution and bitrate chosen by the conversion type, and is run;
 * SoundInjectionIntoVideo then merges the source audio into the result. For DECODE_AND_RESIZE the
 * output is moved onto the original path and registered, while other types leave it at outputPath.
 * Either way a broadcast carries the final path and the clip index. Unless the task was cancelled,
 * onPostExecute then tells VideoConverterController that the task finished and to run the next
 * one.
 */
package welsazo.nlt.com.welsazo.service;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Size;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.SettingsActivity;
import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.Core;
import welsazo.nlt.com.welsazo.controller.SoundInjectionIntoVideo;
import welsazo.nlt.com.welsazo.controller.VideoConverterController;
import welsazo.nlt.com.welsazo.controller.VideoUtills.Bitrate;
import welsazo.nlt.com.welsazo.controller.VideoUtills.Resolution;
import welsazo.nlt.com.welsazo.controller.VideoUtills.SamplerClip;
import welsazo.nlt.com.welsazo.controller.VideoUtills.VideoResampler;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.model.enums.ConvertionTypes;
import welsazo.nlt.com.welsazo.utils.Utils;

import com.orhanobut.hawk.Hawk;

import java.io.File;

public class ResampleTask extends AsyncTask<Void, Void, Void> {

    private String originalPath;
    private String outputPath;
    /**
     * Clip number; it goes to the sampler clip, the sound merge, the temporary file name and both
     * broadcasts.
     */
    private int index;
    private ConvertionTypes convertionType;
    private VideoResampler resampler;
    /**
     * Optional target size, set through setConvertionSize before the task runs. RESIZE falls back
     * to 360p when it is null, but FINAL_PRE_RESIZE reads its height directly and so needs it set.
     */
    private Size convertionSize;

    private static final String TAG = "ResampleTask";

    public ResampleTask(String originalPath, String outputPath, int index, ConvertionTypes convertionType) {
        this.originalPath = originalPath;
        this.outputPath = outputPath;
        this.index = index;
        this.convertionType = convertionType;
        resampler = new VideoResampler();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Temporary file for this clip under storage directory 4; index 2, for example, gives the
        // name 2_d.mp4. It is deleted only after a DECODE_AND_RESIZE run.
        String tempPath = Utils.getStorageDirectory(4) + index + "_d.mp4";
        Log.i("VideoResizer", "setClipForConvertion uri: " + originalPath);
        resampler.setClipForConvertion(new SamplerClip(Uri.parse(originalPath), index));
        Log.i("VideoResizer", "setOutput");
        resampler.setOutput(Uri.parse(outputPath));
        // Resolution, bitrate, frame rate and key-frame interval must all be set before start is
        // called.
        configResampler(convertionType);
        try {
            if (!isCancelled()) {
                Log.w("VideoResizer", "convertion of " + index + "  finished; uri: " + outputPath);
                resampler.start();
                /*Inject sound into video*/
                Log.i(TAG, "Start SoundInjection method");
                // The merge is given both the original and the converted file, so it has to run
                // before the converted file is moved onto the original path below.
                new SoundInjectionIntoVideo().mergeMoviesAndAudioTrack(Uri.parse(originalPath), Uri.parse(outputPath), index, convertionType);

                if (convertionType == ConvertionTypes.DECODE_AND_RESIZE) {
                    File finalName = new File(originalPath);
                    File temp = new File(tempPath);
                    try {
                        File receivedPreparedFile = new File(outputPath);
                        // If the rename fails, the converted file keeps its own path and is the
                        // one reported.
                        if (!receivedPreparedFile.renameTo(finalName)) finalName = receivedPreparedFile;
                        Utils.registerFile(finalName.getPath());
                        if (temp.exists()) {
                            temp.delete();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error renaming output file");
                    }
                    // This broadcast is sent even if the rename block threw, and in that case
                    // finalName still holds the original path.
                    BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_SOUND_INJECTED_PROJECT.name(), finalName.getPath(), index);
                } else {
                    File finalName = new File(outputPath);
                    BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_SOUND_INJECTED.name(), finalName.getPath(), index);
                }
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "cancelled");
            resampler.interrupt();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A cancelled task neither reports completion nor starts the next conversion.
        if (!isCancelled()) {
            VideoConverterController.get().taskFinished();
            VideoConverterController.get().executeNext();
        }
    }

    private void configResampler(ConvertionTypes convertionType) {
        switch (convertionType) {
            case RESIZE:
                if (convertionSize == null) {
                    setResolution(Resolution.RESOLUTION_360P, Bitrate.BITRATE_360P);
                } else {
                    configureFromSize();
                }
                break;
            case DECODE_AND_RESIZE:
                /**
                 * Exported video resolution. It is always 480p if the user is not subscribed
                 * */
                if (Core.iabHelper != null && !Core.iabHelper.isSubscribed() || Hawk.get(String.valueOf(R.
                        id
                        .resolution_box), SettingsActivity.getDefaultSize())
                        .getHeight() == Resolution.RESOLUTION_480P.getHeight()) {
                    setResolution(Resolution.RESOLUTION_480P, Bitrate.BITRATE_480P);
                } else if (((Size) Hawk.get(String.valueOf(R.id.resolution_box), SettingsActivity.getDefaultSize())).getHeight() == Resolution.RESOLUTION_720P.getHeight()) {
                    setResolution(Resolution.RESOLUTION_720P, Bitrate.BITRATE_720P);
                } else {
                    // Any stored height other than 480p or 720p exports at 1080p.
                    setResolution(Resolution.RESOLUTION_1080P, Bitrate.BITRATE_1080P);
                }
                break;
            case FINAL_PRE_RESIZE:
                configureFromSize();
                break;
        }
        // Frame rate and key-frame interval are applied to every conversion type, after resolution
        // and bitrate are chosen.
        resampler.setOutputFrameRate(30); // 30fps
        resampler.setOutputIFrameInterval(0); // Every frame
    }

    /**
     * Only the 720p and 480p heights are mapped; any other height sets neither resolution nor
     * bitrate, so the resampler keeps its own settings.
     */
    private void configureFromSize() {
        if (convertionSize.getHeight() == Resolution.RESOLUTION_720P.getHeight()) {
            setResolution(Resolution.RESOLUTION_720P, Bitrate.BITRATE_720P);
        } else if (convertionSize.getHeight() == Resolution.RESOLUTION_480P.getHeight()) {
            setResolution(Resolution.RESOLUTION_480P, Bitrate.BITRATE_480P);
        }
    }

    private void setResolution(Resolution resolution, Bitrate bitrate) {
        resampler.setOutputResolution(resolution.getWidth(), resolution.getHeight());
        resampler.setOutputBitRate(bitrate.getBitrate());
    }

    public void setConvertionSize(Size size) {
        this.convertionSize = size;
    }

}
