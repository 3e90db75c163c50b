package welsazo.nlt.com.welsazo.controller;

import android.content.Context;
import android.opengl.EGLContext;

import welsazo.nlt.com.welsazo.controller.camera.AbstractCamera;
import welsazo.nlt.com.welsazo.ui.GLSurfaceViewRender;

/**
 * Records the camera preview drawn by the renderer into an MP4 in the recordings folder.
 */
public class RecordController {
    public static int instanceCode;
    private static int nextTask = -1;
    private static int currentTask = -1;
    private static String recordedVideoLink;

    private final Context context;
    private final Object syncRecNRend = new Object();
    private AbstractCamera camera;
    private EGLContext displayContext;
    private String videoName;
    private boolean recording;

    public RecordController(Context context, int instanceCode) {
        this.context = context;
        RecordController.instanceCode = instanceCode;
    }

    public static void setNextTask(int task) {
        nextTask = task;
    }

    public static void setCurrentTask(int task) {
        currentTask = task;
    }

    public static String getRecordedVideoLink() {
        return recordedVideoLink;
    }

    public void setCamera(AbstractCamera camera) {
        this.camera = camera;
    }

    public void setDisplayContext(EGLContext displayContext) {
        this.displayContext = displayContext;
    }

    public void init(GLSurfaceViewRender render) {
    }

    public Object getSyncRecNRend() {
        return syncRecNRend;
    }

    public void prepareCodec() {
    }

    public void initMediaMuxer() {
    }

    public void startRecording(long startNanos) {
    }

    public void stopRecording() {
    }

    public boolean isRecording() {
        return recording;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoName() {
        return videoName;
    }

    public void deleteRecorded() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
