package welsazo.nlt.com.welsazo;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * The phone's GL, a device the host lacks: a GLSurfaceView starts no GL thread; its renderer is
 * told on the main thread that its surface exists (GL calls themselves are no-ops here). Named in
 * robolectric.properties, so every run has it.
 */
@Implements(GLSurfaceView.class)
public class GLStandIn extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setRenderer(final GLSurfaceView.Renderer renderer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            }
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
    }
}
