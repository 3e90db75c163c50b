/*
 * Runs video conversion jobs one at a time through a queue of ResampleTask objects. Tasks are
 * queued by addTask, either from an item of ProjectController's working project or from explicit
 * paths, and executeNext starts the head of the queue only when no task is current. The current
 * task must call taskFinished and then executeNext for the queue to advance; stopAll drops all
 * pending work and cancels the running task. getKeyFrameInterval separately reads an MP4's sync
 * samples to measure the spacing between its first two key frames.
 */
package welsazo.nlt.com.welsazo.controller;

import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import welsazo.nlt.com.welsazo.model.VideoItem;
import welsazo.nlt.com.welsazo.model.enums.ConvertionTypes;
import welsazo.nlt.com.welsazo.service.ResampleTask;
import welsazo.nlt.com.welsazo.utils.Utils;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoConverterController {
    private final static String TAG = "VideoConverter";
    private static VideoConverterController instance;

    private ResampleTask currentTask = null;
    private Queue<ResampleTask> resampleTasks = new LinkedBlockingQueue<>();

    /**
     * Created on first call and shared afterwards; the queue and current task live in this one
     * instance.
     */
    public static VideoConverterController get () {
        if (instance == null) {
            instance = new VideoConverterController();
        }
        return instance;
    }

    /**
     * The task index is the item's position in the list, so items without a path leave gaps;
     * nothing runs until the executeNext call after queuing.
     */
    public void startResizeAllVideo() {
        List<VideoItem> items = ProjectController.get().localProject.getItems();
        for (int i = 0; i < items.size(); i++) {
            VideoItem item = items.get(i);
            if (!TextUtils.isEmpty(item.getVideoPath())) {
                addTask(i, ConvertionTypes.RESIZE);
            }
        }
        executeNext();
    }

    public void addTask(int index, ConvertionTypes convertionType) {
        VideoItem item = ProjectController.get().localProject.getItems().get(index);
        if (!TextUtils.isEmpty(item.getVideoPath())) {
            // Stores the derived output path on the item first, so the task and the item agree on
            // where the resized video goes.
            item.setVideoPathResize(Utils.prepareConvertedPath(item.getVideoPath(), index, convertionType));

            ResampleTask resampleTask = new ResampleTask(item.getVideoPath(), item.getVideoPathResized(), index, convertionType);
            resampleTasks.add(resampleTask);
        }
    }

    public void addTask(int index, String inputVideoPath, String outVideoPath, ConvertionTypes convertionType) {
        addTask(index, inputVideoPath, outVideoPath, convertionType, null);
    }

    /**
     * An empty input path queues nothing; an empty output path is derived from the input, index
     * and conversion type; the size is applied only when given.
     */
    public void addTask(int index, String inputVideoPath, String outVideoPath, ConvertionTypes convertionType, Size size) {
        if (!TextUtils.isEmpty(inputVideoPath)) {
            String out = outVideoPath;
            if (TextUtils.isEmpty(out)) {
                out = Utils.prepareConvertedPath(inputVideoPath, index, convertionType).toString();
            }
            ResampleTask resampleTask = new ResampleTask(inputVideoPath, out, index, convertionType);
            if (size != null) {
                resampleTask.setConvertionSize(size);
            }
            resampleTasks.add(resampleTask);
        }
    }

    public void executeNext() {
        // Runs nothing while a task is current, so calling this again during a conversion is
        // harmless.
        if (currentTask == null && resampleTasks != null && resampleTasks.size() > 0) {
            currentTask = resampleTasks.poll();
            currentTask.execute();
        }
    }

    public void taskFinished() {
        currentTask = null;
    }

    public void stopAll() {
        Log.i(TAG, "stopping all tasks");
        // Replacing the queue drops all pending tasks at once; the running task gets cancel(true)
        // and its slot is cleared so executeNext can start fresh work.
        resampleTasks = new LinkedBlockingQueue<>();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
            Log.i(TAG, "current task stopped");
        }
    }

    public long getKeyFrameInterval(String sourceFile) {
        // -1 means the file could not be parsed, no video track was found, or it has fewer than
        // two sync samples.
        long keyFrameInterval = -1;
        Movie movie = null;
        try {
            movie = MovieCreator.build(sourceFile);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return keyFrameInterval;
        }
        Track videoTrack = null;
        for (Track track : movie.getTracks()) {
            if (track.getHandler().equalsIgnoreCase(VideoCreator.VIDEO_HANDLER)) {
                videoTrack = track;
                break;
            }
        }
        if (videoTrack != null) {
            long[] syncSamples = videoTrack.getSyncSamples();
            if (syncSamples.length > 1) {
                // Distance in samples between the first two key frames, e.g. sync samples [1, 31,
                // 61] give 30; later gaps are not checked.
                keyFrameInterval = syncSamples[1] - syncSamples[0];
            }
        }
        return keyFrameInterval;
    }

}
