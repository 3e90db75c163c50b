/*
 * A take needs its calls in order: setCamera, prepareCodec, initMediaMuxer, then startRecording.
 * stopRecording ends the take, releases the codecs and muxer, and leaves the file's path in the
 * static recordedVideoLink, which ChatManagerAssistant reads when sending the video. The video
 * thread wakes on each renderer notify, or after 100 ms, then acts on the static surface requests,
 * draws and drains. The audio thread alternates between reading the microphone and draining. Both
 * write through muxerLock, and samples that come before both tracks exist are buffered in arrival
 * order.
 */
package welsazo.nlt.com.welsazo.controller;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import welsazo.nlt.com.welsazo.controller.VideoUtills.SurfaceTextureManager;
import welsazo.nlt.com.welsazo.controller.camera.AbstractCamera;
import welsazo.nlt.com.welsazo.model.CodecDataWrapper;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.ui.GLSurfaceViewRender;
import welsazo.nlt.com.welsazo.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the camera preview that the renderer draws, with the microphone's sound, into an MP4 in
 * the recordings folder. The recording thread draws each frame the renderer signals onto the H.264
 * encoder's input surface (an EGL window surface whose context shares the display's texture); an
 * audio thread feeds the AAC encoder from AudioRecord; both are drained into one MediaMuxer.
 */
public class RecordController {
    private static final String TAG = "RecordController";
    private static final String MIME_VIDEO = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String MIME_AUDIO = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_BIT_RATE = 64000;
    /**
     * Each dequeue waits at most 10,000 µs. With END_OF_STREAM_POLLS at 100, an end-of-stream
     * drain gives up after about one second of empty polls.
     */
    private static final long TIMEOUT_US = 10000;
    /** Drains wait this many empty polls for the end of a stream before giving up. */
    private static final int END_OF_STREAM_POLLS = 100;
    /**
     * Passed with value 1 in the config attributes, so the chosen config can render into the
     * encoder's input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Static, so the value from the most recently constructed controller is the one all code sees.
     */
    public static int instanceCode;
    /** 0: set the encoder surface up again against the new display context. */
    private static volatile int nextTask = -1;
    /** 1: release the encoder's EGL surface. */
    private static volatile int currentTask = -1;
    /**
     * Static, so it outlives this controller. It is null before any take ends; after that it holds
     * the last take's path until the next stop replaces it.
     */
    private static String recordedVideoLink;

    /**
     * The renderer notifies this lock after drawing. The video thread waits on it for at most 100
     * ms, and stopRecording notifies it to wake that thread at once.
     */
    private final Object syncRecNRend = new Object();
    /**
     * Guards the muxer, both track indexes, muxerStarted and the two pending lists, which the
     * video thread, the audio thread and stopRecording all touch.
     */
    private final Object muxerLock = new Object();
    private AbstractCamera camera;
    private EGLContext displayContext;
    private SurfaceTextureManager stManager;

    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private Surface inputSurface;
    private AudioRecord audioRecord;
    private MediaMuxer muxer;
    private File muxerFile;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    /**
     * Parallel lists: entry i of pendingTracks is 0 for a video sample and 1 for an audio sample.
     */
    private final List<CodecDataWrapper> pendingSamples = new ArrayList<>();
    private final List<Integer> pendingTracks = new ArrayList<>();

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Volatile, so both worker loops see stopRecording's false without taking a lock.
     */
    private volatile boolean recording;
    private long startNanos;
    private Thread recordingThread;
    private Thread audioThread;
    private String videoName;

    /**
     * The constructor only stores the instance code into the shared static field.
     */
    public RecordController(Context context, int instanceCode) {
        RecordController.instanceCode = instanceCode;
    }

    /**
     * The video thread checks these flags once per loop pass and resets each one to -1, so each
     * request is carried out once.
     */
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

    /**
     * The view's EGL context, which the encoder surface's context shares textures with.
     */
    public void setDisplayContext(EGLContext displayContext) {
        this.displayContext = displayContext;
    }

    /**
     * Runs on the GL thread once its surface exists: the camera's frames go to a new surface
     * texture that the renderer draws, the preview starts, and recording may start.
     */
    public void init(GLSurfaceViewRender render) {
        stManager = new SurfaceTextureManager(render);
        render.setmStManager(stManager);
        if (camera != null) {
            camera.setPreviewTexture(stManager.getSurfaceTexture());
            camera.startPreview();
            // COMM_ENABLE_REC is sent only when a camera was set. Without one, no preview starts
            // and nothing is broadcast.
            BroadcastManager.get().sendBroadcast(Action.COMM_ENABLE_REC.name());
        }
    }

    /**
     * The lock the renderer notifies after each frame it has drawn.
     */
    public Object getSyncRecNRend() {
        return syncRecNRend;
    }

    /**
     * Makes the H.264 encoder with its input surface and the AAC encoder with its microphone.
     */
    public void prepareCodec() {
        // The camera must already be set. Its selected size, bitrate and frame rate shape the
        // video format.
        Size size = camera.getSelectedSize();
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MIME_VIDEO, size.getWidth(), size.getHeight());
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, camera.getBitrate());
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, camera.getFrameRate());
        // Asks for a key frame every second.
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_AUDIO, SAMPLE_RATE, 1);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
        // The buffer is at least SAMPLE_RATE / 5 = 8,820 bytes, which is 4,410 16-bit mono samples
        // or 100 ms of sound, or AudioRecord's minimum if that is larger. The same size caps the
        // encoder's input buffers and sizes AudioRecord's buffer.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        try {
            videoEncoder = MediaCodec.createEncoderByType(MIME_VIDEO);
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec needs createInputSurface between configure and start. This Surface is
            // what setUpEncoderSurface wraps in an EGL window surface.
            inputSurface = videoEncoder.createInputSurface();
            videoEncoder.start();
            audioEncoder = MediaCodec.createEncoderByType(MIME_AUDIO);
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
        } catch (IOException e) {
            // The checked failure becomes an IllegalStateException, so callers need no try block.
            throw new IllegalStateException("no encoder for recording", e);
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    /**
     * Opens the muxer on a new file in the recordings folder; stopRecording names it.
     */
    public void initMediaMuxer() {
        // The name has a timestamp, so each take writes a fresh file. It sits in the same storage
        // directory that stopRecording renames within.
        muxerFile = new File(Utils.getStorageDirectory(3) + "recording_" + System.currentTimeMillis() + ".mp4");
        try {
            muxer = new MediaMuxer(muxerFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + muxerFile, e);
        }
        // Reset so a second take on this controller starts with no tracks and no buffered samples.
        videoTrack = -1;
        audioTrack = -1;
        muxerStarted = false;
        pendingSamples.clear();
        pendingTracks.clear();
    }

    /**
     * Starts the recording and audio threads; presentation times count from startNanos.
     */
    public void startRecording(long startNanos) {
        // Both threads subtract this from System.nanoTime, so it must come from that clock. A
        // frame drawn 40 ms later is stamped 40,000,000 ns.
        this.startNanos = startNanos;
        // Set before the threads start, so neither loop exits on its first check.
        recording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordVideo();
            }
        }, "Recording Thread");
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio();
            }
        }, "Audio Recording Thread");
        recordingThread.start();
        audioThread.start();
    }

    private void recordVideo() {
        // EGL contexts are current per thread, so the surface is set up here, on the thread that
        // draws into it.
        setUpEncoderSurface();
        while (recording) {
            // After a release request the loop keeps running without a surface: it skips drawing
            // but keeps draining until nextTask 0 rebuilds the surface.
            if (currentTask == 1) {
                currentTask = -1;
                releaseEncoderSurface();
            }
            // The rebuild uses whatever displayContext is set at that moment.
            if (nextTask == 0) {
                nextTask = -1;
                releaseEncoderSurface();
                setUpEncoderSurface();
            }
            synchronized (syncRecNRend) {
                try {
                    // The 100 ms bound means the task flags and the recording flag are checked
                    // even when no frames arrive.
                    syncRecNRend.wait(100);
                } catch (InterruptedException e) {
                    // An interrupt leaves the loop, but the stream is still ended and drained
                    // below.
                    break;
                }
            }
            // recording is checked again because stopRecording's notify also wakes this wait; no
            // frame is drawn after a stop.
            if (recording && eglSurface != EGL14.EGL_NO_SURFACE && stManager != null) {
                EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
                stManager.drawImage();
                // The stamp is in nanoseconds since startNanos, and the encoder takes it as the
                // frame's presentation time.
                EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, System.nanoTime() - startNanos);
                EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            }
            // A non-blocking drain after each pass keeps encoded output from piling up in the
            // encoder.
            drain(videoEncoder, true, false);
        }
        // An encoder fed from a surface is ended with signalEndOfInputStream instead of a flagged
        // input buffer. The drain then waits for the flagged output.
        videoEncoder.signalEndOfInputStream();
        drain(videoEncoder, true, true);
        releaseEncoderSurface();
    }

    private void recordAudio() {
        audioRecord.startRecording();
        while (recording) {
            queueAudio(false);
            drain(audioEncoder, false, false);
        }
        // An empty buffer flagged end-of-stream closes the audio stream. If no input buffer frees
        // within 10 ms, nothing is queued, and the final drain stops at its poll limit.
        queueAudio(true);
        drain(audioEncoder, false, true);
        audioRecord.stop();
    }

    private void queueAudio(boolean endOfStream) {
        // Waits up to 10 ms for a free input buffer; if none comes, this pass queues nothing.
        int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = audioEncoder.getInputBuffer(index);
        buffer.clear();
        // A negative result from AudioRecord.read becomes 0, so an empty buffer is queued. At end
        // of stream nothing is read.
        int read = endOfStream ? 0 : Math.max(0, audioRecord.read(buffer, buffer.remaining()));
        // The stamp is microseconds since startNanos, never below 0. 1.5 s after the start it is
        // 1,500,000.
        long ptsUs = Math.max(0, (System.nanoTime() - startNanos) / 1000);
        audioEncoder.queueInputBuffer(index, 0, read, ptsUs, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    /**
     * Moves the encoder's output to the muxer; at the end of the stream it waits for the encoder's
     * last buffer, for a bounded time.
     */
    private void drain(MediaCodec encoder, boolean video, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int emptyPolls = 0;
        while (true) {
            // Normal passes poll without waiting; at end of stream each poll waits up to 10 ms.
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Outside end of stream, the first empty poll returns; at the end, it takes 100
                // empty polls.
                if (!endOfStream || ++emptyPolls >= END_OF_STREAM_POLLS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format arrives before the encoder's first data buffer, so the track exists
                // by the time that encoder's samples are written.
                addTrack(encoder.getOutputFormat(), video);
            } else if (index >= 0) {
                // Codec-config buffers are skipped because the muxer takes that data from the
                // format given to addTrack; empty buffers carry nothing to write.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    data.position(info.offset).limit(info.offset + info.size);
                    writeSample(video ? videoTrack : audioTrack, data, info);
                }
                // Every dequeued buffer is released, skipped ones included, so the encoder gets it
                // back.
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * The muxer starts once both tracks are known; samples that come before are kept until then.
     */
    private void addTrack(MediaFormat format, boolean video) {
        synchronized (muxerLock) {
            if (video) {
                videoTrack = muxer.addTrack(format);
            } else {
                audioTrack = muxer.addTrack(format);
            }
            // Whichever encoder reports second starts the muxer and writes the buffered samples in
            // the order they came.
            if (videoTrack >= 0 && audioTrack >= 0) {
                muxer.start();
                muxerStarted = true;
                for (int i = 0; i < pendingSamples.size(); i++) {
                    // Buffered entries carry 0 or 1 because a track's index may not have existed
                    // when they were stored; here they map to the real indexes.
                    int track = pendingTracks.get(i) == 0 ? videoTrack : audioTrack;
                    muxer.writeSampleData(track, pendingSamples.get(i).encodedData, pendingSamples.get(i).bufferInfo);
                }
                pendingSamples.clear();
                pendingTracks.clear();
            }
        }
    }

    private void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        synchronized (muxerLock) {
            if (muxerStarted) {
                muxer.writeSampleData(track, data, info);
            } else {
                // The sample is copied because the encoder's buffer is released as soon as drain
                // continues. The copy's info starts at offset 0.
                ByteBuffer copy = ByteBuffer.allocate(data.remaining());
                copy.put(data).flip();
                MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                copyInfo.set(0, copy.remaining(), info.presentationTimeUs, info.flags);
                pendingSamples.add(new CodecDataWrapper(copy, copyInfo));
                // Each encoder adds its track before its first sample. A waiting video sample
                // carries videoTrack, and a waiting audio sample carries audioTrack while
                // videoTrack is still -1, so the marker is right in both cases.
                pendingTracks.add(track == videoTrack && videoTrack >= 0 ? 0 : 1);
            }
        }
    }

    private void setUpEncoderSurface() {
        // The default display is fetched and initialised again each time the surface is set up.
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is kept.
        EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, configs.length, numConfigs, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Sharing with displayContext lets this context draw the texture the renderer uses.
        // Without a display context, this context shares nothing.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0],
                displayContext != null ? displayContext : EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        // A null from eglCreateWindowSurface becomes EGL_NO_SURFACE, which the draw check in
        // recordVideo tests for.
        if (eglSurface == null) {
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Can run more than once: the handles are reset to EGL_NO_SURFACE and EGL_NO_CONTEXT, so a
     * later call destroys nothing twice.
     */
    private void releaseEncoderSurface() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The surface and context are unbound from this thread before they are destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
    }

    /**
     * Ends both streams, closes the file and names it <name>.mp4 in the recordings folder, with
     * the name set for this take.
     */
    public void stopRecording() {
        // A second call, or a call with no running take, does nothing.
        if (!recording) {
            return;
        }
        recording = false;
        // Wakes the video thread from its wait, so it sees the flag without waiting out the 100
        // ms.
        synchronized (syncRecNRend) {
            syncRecNRend.notifyAll();
        }
        try {
            // Both threads finish their end-of-stream drains before the muxer is stopped, so their
            // last samples are written.
            recordingThread.join();
            audioThread.join();
        } catch (InterruptedException e) {
            Log.w(TAG, "interrupted while finishing the recording");
        }
        synchronized (muxerLock) {
            try {
                // The muxer is stopped only if it was started; if a track never arrived, it is
                // only released.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "the muxer did not stop cleanly", e);
            }
            muxer.release();
            muxer = null;
            muxerStarted = false;
        }
        // The codecs and muxer are gone after this, so prepareCodec and initMediaMuxer must run
        // again before the next take.
        releaseCodecs();
        // Only a name given for this take names it; a take stopped without one keeps the muxer's.
        File named = videoName != null ? new File(Utils.getStorageDirectory(3) + videoName + ".mp4") : muxerFile;
        // Cleared, so the next take keeps its timestamped name unless it is named again.
        videoName = null;
        // A name "take1" moves the file to the recordings folder as take1.mp4. If the rename
        // fails, the timestamped path is the one published.
        if (!muxerFile.renameTo(named)) {
            Log.e(TAG, "cannot name the recording " + named);
            named = muxerFile;
        }
        // Stored in the static field, where ChatManagerAssistant reads it when the director asks
        // for the video.
        recordedVideoLink = named.getPath();
    }

    public boolean isRecording() {
        return recording;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    /**
     * The recorded video's file: the recordings folder and the name given, once recording stopped.
     */
    public String getVideoName() {
        return recordedVideoLink;
    }

    public void deleteRecorded() {
        // Logs only when a file was really deleted. With no take, or with the file already gone,
        // nothing is logged.
        if (recordedVideoLink != null && new File(recordedVideoLink).delete()) {
            Log.i(TAG, "deleted " + recordedVideoLink);
        }
    }

    public void onStop() {
        if (recording) {
            stopRecording();
        }
    }

    public void onDestroy() {
        onStop();
        // A muxer that initMediaMuxer opened but stopRecording never closed is released here.
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        releaseCodecs();
        releaseEncoderSurface();
    }

    private void releaseCodecs() {
        // The fields are then set to null, so a later call passes null instead of codecs that were
        // already released.
        Utils.releaseCodecs(videoEncoder, audioEncoder);
        videoEncoder = null;
        audioEncoder = null;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
