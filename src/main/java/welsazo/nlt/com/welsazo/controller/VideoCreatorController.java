/*
 * Starts background builds of the finished video and the low-resolution preview from the project's
 * clips and the held parts list. It also runs a fetch pass that reads each clip's size and queues
 * resize tasks down to the smallest height found. Results are announced through BroadcastManager
 * actions. The create methods return the output path at once, before the file exists. The parts
 * list is handed to VideoCreator by reference, so a build can drop entries from it.
 */
package welsazo.nlt.com.welsazo.controller;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import welsazo.nlt.com.welsazo.controller.VideoUtills.MediaHelper;
import welsazo.nlt.com.welsazo.controller.VideoUtills.Resolution;
import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.model.VideoPart;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.model.enums.ConvertionTypes;
import welsazo.nlt.com.welsazo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class VideoCreatorController {
    private static final String TAG = "VideoCreatorController";
    private ArrayList<VideoPart> videoParts;
    private File outputFile;
    private Uri outputUri;
    /**
     * Four slots, indexed the same way as the video URL lists.
     */
    private VideoFetchDetails[] videoFetchDetails = new VideoFetchDetails[4];

    /**
     * The list is held by reference, not copied.
     */
    public VideoCreatorController(ArrayList<VideoPart> videoParts) {
        this.videoParts = videoParts;
    }

    /**
     * Entries of preConverted that are not null replace the clip path at the same index; null
     * entries keep the project path. With no parts nothing runs, but the path is still returned.
     */
    public String createFinishVideoFile(final int audioTrackindex, final String[] preConverted) {
        final String outPath = Utils.getStorageDirectory(1) +
                Utils.getFinishedVideoName();

        if (checkVideoPartsArray()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {

                    ArrayList<String> videoUrls = getVideoUrls();
                    if (preConverted != null) {
                        for (int i = 0; i < preConverted.length; i++) {
                            if (preConverted[i] != null) {
                                videoUrls.set(i, preConverted[i]);
                            }
                        }
                    }
                    VideoCreator video = new VideoCreator(videoUrls, videoParts, outPath, audioTrackindex);
                    video.createVideo();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // onPostExecute runs on the main thread after the build, and the broadcast is
                    // sent whether or not createVideo produced a file.
                    BroadcastManager.get().sendBroadcast(Action.COMM_FINISHED_VIDEO_READY.name());
                }
            }.execute();
        }
        return outPath;
    }

    /**
     * Uses the resized clip paths and sends its broadcast from the background thread, inside
     * doInBackground.
     */
    public String createLowRezPreviewVideo(final int audioTrackindex) {
        final String outPath = Utils.getStorageDirectory(1)
                + Utils.getLowRezFileName();

        if (checkVideoPartsArray()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {

                    VideoCreator video = new VideoCreator(getLowResVideoUrls(), videoParts, outPath, audioTrackindex);
                    video.createVideo();
                    BroadcastManager.get().sendBroadcast(Action.COMM_LOW_RES_VIDEO_READY.name());
                    return null;
                }
            }.execute();
        }
        return outPath;
    }

    /**
     * Runs on a plain named thread; its results arrive only through the COMM_VIDEOS_FETCHED
     * broadcast.
     */
    public void fetchVideos() {
        if (checkVideoPartsArray()) {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchVideoSizes(getVideoUrls());
                }
            });
            th.setName("Fetch thread");
            th.start();
        }
    }

    /**
     * Guards every entry point, so an empty or missing parts list starts no work.
     */
    private boolean checkVideoPartsArray() {
        if (videoParts == null || videoParts.size() == 0) {
            Log.i("Log", "checkVideoPartsArray return false");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each call builds its own list, so builds running at the same time do not share one.
     */
    private ArrayList<String> getVideoUrls() {
        // Null items are skipped, so a list index matches the item index only while no null item
        // comes before it.
        ArrayList<String> videoUrls = new ArrayList<>();
        for (VideoItem videoItem : ProjectController.get().localProject.getItems()) {
            if (videoItem != null) {
                videoUrls.add(videoItem.getVideoPath());
                Log.i(TAG, "videoUrls added " + videoItem.getVideoPath());
            }
        }
        return videoUrls;
    }

    private ArrayList<String> getLowResVideoUrls() {
        ArrayList<String> videoUrls = new ArrayList<>();
        for (VideoItem videoItem : ProjectController.get().localProject.getItems()) {
            if (videoItem != null) {
                // The add call sits inside the log message, so removing this log line would also
                // drop the URL.
                Log.i(TAG, "videoUrls.add = " + videoUrls.add(videoItem.getVideoPathResized()));
            }
        }
        return videoUrls;
    }

    /**
     * The target starts at 1080p, and any clip with a smaller height replaces it. For example,
     * 1920x1080 and 1280x720 give 1280x720, while a clip taller than 1080 never raises the target.
     * A clip whose size cannot be read gets no details and no task.
     */
    private void fetchVideoSizes(ArrayList<String> videoUrls) {
        Size lowestSize = new Size(Resolution.RESOLUTION_1080P.getWidth(), Resolution.RESOLUTION_1080P.getHeight());

        for (int i = 0; i < videoUrls.size(); i++) {
            if (!TextUtils.isEmpty(videoUrls.get(i))) {
                String url = videoUrls.get(i);
                try {
                    Size current = new Size(MediaHelper.GetWidth(Uri.parse(url)), MediaHelper.GetHeight(Uri.parse(url)));
                    videoFetchDetails[i] = new VideoFetchDetails();
                    videoFetchDetails[i].size = current;

                    if (current.getHeight() < lowestSize.getHeight())
                        lowestSize = current;

                } catch (Exception e) {
                    Log.e(TAG, "error retrieving size for " + url, e);
                }
            }
        }

        int tasksCount = 0;
        for (int i = 0; i < videoFetchDetails.length; i++) {
            if (videoFetchDetails[i] != null) {
                videoFetchDetails[i].toResize = true;
                // The task index is the URL slot, and executeNext is called after each task is
                // added.
                VideoConverterController.get().addTask(i, videoUrls.get(i), null, ConvertionTypes.FINAL_PRE_RESIZE, lowestSize);
                VideoConverterController.get().executeNext();
                tasksCount++;

                if (lowestSize.getHeight() < videoFetchDetails[i].size.getHeight())
                    videoFetchDetails[i].toResize = true;

            }
        }

        // Size.toString gives the target as width x height, sent along with the number of queued
        // tasks.
        BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_VIDEOS_FETCHED.name(), lowestSize.toString(), tasksCount);
    }


    /**
     * Size and resize mark for one clip slot.
     */
    private static class VideoFetchDetails {
        public boolean toResize = false;
        public Size size;
    }

}
