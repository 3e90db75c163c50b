/*
 * Shows a camera or video SurfaceTexture in a GLSurfaceView and lets a recorder run in step with
 * each drawn frame. When the surface is created, it captures the current EGL display, context and
 * surfaces once, then hands the context to the RecordController and calls its init. After that,
 * each onFrameAvailable from the SurfaceTexture requests a render, and onDrawFrame latches the new
 * image, draws it through the SurfaceTextureManager and, while recording, exchanges notify/wait
 * with the recorder on a shared lock. release clears the captured handles so the next surface
 * creation captures them again; setmStManager must run before frames can be drawn.
 */
package welsazo.nlt.com.welsazo.ui;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.RecordController;
import welsazo.nlt.com.welsazo.controller.VideoUtills.SurfaceTextureManager;
import welsazo.nlt.com.welsazo.service.FpsCounter;

import java.nio.IntBuffer;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceViewRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "_GLViewRender";
    private SurfaceTextureManager mStManager;
    private float red;
    private int width, height;
    private SurfaceTexture surfaceTexture;
    private FpsCounter drawFramesCounter;
    private Timer drawFrameTimer;
    /**
     * The EGL handles keep their EGL_NO_* values until onSurfaceCreated fills them, and release
     * sets them back to EGL_NO_* so they are captured again.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext displayContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface outputSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface inputSurface = EGL14.EGL_NO_SURFACE;
    private RecordController recordController;
    private GLSurfaceView glSurfaceView;
    private boolean recording = false;
    private boolean VERBOSE = false;
    private OnAspectRatioChangedCallback onAspectRatioChangedCallback;

    public GLSurfaceViewRender(RecordController recordController, GLSurfaceView glSurfaceView) {
        this.recordController = recordController;
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GL_VIEWPORT returns x, y, width and height, so indices 2 and 3 hold the starting size;
        // onSurfaceChanged later replaces it.
        IntBuffer viewsize = IntBuffer.allocate(4);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewsize);
        width = viewsize.get(2);
        height = viewsize.get(3);
        Log.i(TAG, "surface created" + height);
        // Each handle is taken from the GL thread's current EGL state, and only while it is still
        // unset, so a repeated surface creation keeps the first handles until release clears them.
        if (displayContext == EGL14.EGL_NO_CONTEXT) {
            displayContext = EGL14.eglGetCurrentContext();
            if (VERBOSE) Log.w(TAG, "display context handle " + getHandle(displayContext));
        }
        if (display == EGL14.EGL_NO_DISPLAY) {
            display = EGL14.eglGetCurrentDisplay();
            if (VERBOSE) Log.w(TAG, "display context handle " + getHandle(display));
        }
        if (inputSurface == EGL14.EGL_NO_SURFACE) {
            inputSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            if (VERBOSE) Log.w(TAG, "inputSurface handle " + getHandle(inputSurface));
        }
        if (outputSurface == EGL14.EGL_NO_SURFACE) {
            outputSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            if (VERBOSE) Log.w(TAG, "outputSurface handle " + getHandle(outputSurface));
        }
        if (displayContext == EGL14.EGL_NO_CONTEXT) {
            if (VERBOSE) Log.e(TAG, "failed to get valid EGLContext");
        }
        RecordController.setNextTask(0);
        // The context is handed to the recorder before init(this), so init runs with the display
        // context already set.
        recordController.setDisplayContext(displayContext);
        recordController.init(this);
        if (VERBOSE) Log.e("GL", "GL_RENDERER = " + GLES10.glGetString(GLES10.GL_RENDERER));
        if (VERBOSE) Log.e("GL", "GL_VENDOR = " + GLES10.glGetString(GLES10.GL_VENDOR));
        if (VERBOSE) Log.w("GL", "GL_VERSION = " + GLES10.glGetString(GLES10.GL_VERSION));
        if (VERBOSE) Log.i("GL", "GL_EXTENSIONS = " + GLES10.glGetString(GLES10.GL_EXTENSIONS));
        onAspectRatioChangedCallback.onAspectRatioChanged();
    }

    /**
     * On Lollipop and later the native handle is read as a long; older releases only offer
     * getHandle, whose value is widened to long.
     */
    private long getHandle(EGLObjectHandle contextInput) {
        long value;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            value = contextInput.getNativeHandle();
        } else {
            value = contextInput.getHandle();
        }
        return value;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // These sizes feed the glViewport call made on every drawn frame.
        this.width = width;
        this.height = height;
        IntBuffer viewsize = IntBuffer.allocate(4);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewsize);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The frame counter is optional; its increment happens under its own lock, so another
        // thread can read and reset the count safely.
        if (drawFramesCounter != null) {
            synchronized (drawFramesCounter.getSync()) {
                drawFramesCounter.increment();
            }
        }
        // Nothing is drawn until setmStManager has supplied a SurfaceTexture.
        if (surfaceTexture != null) {
            // If another context is current on this thread, the captured one is made current again
            // before any GL call.
            if (!displayContext.equals(EGL14.eglGetCurrentContext())) {
                EGL14.eglMakeCurrent(display, outputSurface, inputSurface, displayContext);
            }
            // An EGL error here is only logged, and drawing goes on with whatever context is
            // current.
            try {
                checkEglError("eglMakeCurrent");
            } catch (RuntimeException e) {
                Log.e(TAG, "error while making current context in glRender");
            }
            GLES20.glViewport(0, 0, width, height);

            // If latching the newest image fails, the frame is dropped before drawImage and before
            // the recording handshake.
            try {
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
                Log.e(TAG, "error updating text image", e);
                return;
            }
            mStManager.drawImage();
            if (recording) {
                // notify wakes the thread waiting on the shared lock, then wait(5) releases that
                // lock for at most about 5 ms, so the recorder can act on this frame without
                // stalling rendering much longer.
                synchronized (recordController.getSyncRecNRend()) {
                    recordController.getSyncRecNRend().notify();
                    try {
                        recordController.getSyncRecNRend().wait(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // This call only asks for a render; onDrawFrame then runs on the GL thread, where
        // updateTexImage must be called.
        glSurfaceView.requestRender();
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTexture;
    }

    public void setmStManager(SurfaceTextureManager mStManager) {
        this.mStManager = mStManager;
        // The texture is taken from the manager, so the manager and the drawn texture always come
        // in pairs.
        setSurfaceTexture(this.mStManager.getSurfaceTexture());
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        // When recording stops, one last notify wakes a thread still waiting on the lock, since
        // frames no longer notify it.
        if (!recording) {
            synchronized (recordController.getSyncRecNRend()) {
                recordController.getSyncRecNRend().notify();
            }
        }
    }

    public void release() {
        Log.i(TAG, "releasing");
        // The timer may never have been created, hence the null check.
        if (drawFrameTimer != null) {
            drawFrameTimer.cancel();
            drawFrameTimer.purge();
        }
        mStManager = null;
        display = EGL14.EGL_NO_DISPLAY;
        displayContext = EGL14.EGL_NO_CONTEXT;
        outputSurface = EGL14.EGL_NO_SURFACE;
        inputSurface = EGL14.EGL_NO_SURFACE;
    }

    public void onResume() {
        glSurfaceView.onResume();
    }

    public void onPause() {
        // The view is paused first, then the EGL handles are cleared, so the next onSurfaceCreated
        // captures fresh ones.
        glSurfaceView.onPause();
        release();
    }

    /**
     * Checks for EGL errors.
     */
    private void checkEglError(String msg) {
        int error;
        // The message holds the caller's label and the EGL error code in hex, for example
        // "eglMakeCurrent: EGL error: 0x" followed by the code.
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    public void setColorFilter(int progress) {
        red = progress;
    }

    public void setOnAspectRatioChangedCallback(OnAspectRatioChangedCallback onAspectRatioChangedCallback) {
        this.onAspectRatioChangedCallback = onAspectRatioChangedCallback;
    }

    public interface OnAspectRatioChangedCallback {
        void onAspectRatioChanged();
    }


}
