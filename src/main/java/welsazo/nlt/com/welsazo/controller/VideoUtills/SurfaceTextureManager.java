package welsazo.nlt.com.welsazo.controller.VideoUtills;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import welsazo.nlt.com.welsazo.ui.GLSurfaceViewRender;

/**
 * Holds the texture renderer and the SurfaceTexture whose frames it draws.
 */
public class SurfaceTextureManager {
    private static final String TAG = "SurfaceTextureManager";
    private GLSurfaceViewRender render;
    private STextureRender mTextureRender;
    private SurfaceTexture mSurfaceTexture;
    private boolean mFrameAvailable;
    private Object mFrameSyncObject = new Object();


    /**
     * @param render receives frame-available callbacks of the surface texture
     */
    public SurfaceTextureManager(GLSurfaceViewRender render) {
        this.render = render;
        mTextureRender = new STextureRender();
        // The texture renderer must be created first, since the SurfaceTexture is bound to its
        // texture id.
        mTextureRender.surfaceCreated();
        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        mSurfaceTexture.setOnFrameAvailableListener(this.render);
    }

    /**
     * Releases the SurfaceTexture and its GL texture; drawImage logs and returns until new ones are
     * created.
     */
    public void release() {
        if (mSurfaceTexture != null) mSurfaceTexture.release();
        if (mTextureRender != null) GLES20.glDeleteTextures(1, new int[]{mTextureRender.getTextureId()}, 0);
        mTextureRender = null;
        mSurfaceTexture = null;
    }

    /**
     * Returns the SurfaceTexture.
     */
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * Replaces the fragment shader.
     */
    public void changeFragmentShader(String fragmentShader) {
        // Throws if called after release, since mTextureRender is then null.
        mTextureRender.changeFragmentShader(fragmentShader);
    }

    /**
     * Draws the surface texture with the texture renderer, if one is present.
     */
    public void drawImage () {
        if (mTextureRender != null){
            mTextureRender.drawFrame(mSurfaceTexture);
        } else {
            Log.e(TAG, "mTextureRenderer = null, returning");
        }
    }

    public STextureRender getmTextureRender() {
        return mTextureRender;
    }

    /**
     * Builds a new renderer and texture and hands this manager back to the render. No frame
     * listener is set on the new texture, unlike in the constructor.
     */
    public void updateSurfaceTexture() {
        release();
        mTextureRender = new STextureRender();
        mTextureRender.surfaceCreated();
        mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
        render.setmStManager(this);
    }
}
