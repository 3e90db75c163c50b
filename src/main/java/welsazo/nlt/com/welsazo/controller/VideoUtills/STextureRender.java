/*
 * Draws the frame held in a SurfaceTexture by sampling its external OES texture onto a quad that
 * covers the whole viewport. surfaceCreated has to run first, on a thread with a current GL
 * context: it builds the shader program and creates the texture whose id the caller binds the
 * SurfaceTexture to. drawFrame then reads the SurfaceTexture's transform matrix and draws with
 * that program. changeFragmentShader swaps the fragment shader while the vertex shader and its
 * attribute and uniform names stay fixed.
 */
package welsazo.nlt.com.welsazo.controller.VideoUtills;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's SurfaceTexture (an external OES texture) as a full-screen quad with GLES20,
 * applying the texture's transform matrix.
 */
public class STextureRender {
    private static final String TAG = "STextureRender";
    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is 5 floats, XYZ then UV, so 20 bytes; both attribute pointers use this stride
     * to step over the interleaved data.
     */
    private static final int VERTICES_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    /**
     * The four corners come in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right), giving two triangles over clip space -1..1, with UV 0..1 spanning the whole
     * texture before the transform matrix applies.
     */
    private static final float[] VERTICES = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };

    /**
     * The matrix transforms texture coordinates, not positions, so the SurfaceTexture's crop and
     * flip change what is sampled while the quad stays full-screen.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * The extension line and samplerExternalOES are what let the shader sample a
     * GL_TEXTURE_EXTERNAL_OES texture; a replacement shader must declare vTextureCoord to link
     * with the vertex shader.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final FloatBuffer vertices;
    private final float[] stMatrix = new float[16];
    private int program;
    /**
     * -1 until surfaceCreated generates the texture.
     */
    private int textureId = -1;
    private int uSTMatrixHandle;
    private int aPositionHandle;
    private int aTextureHandle;

    public STextureRender() {
        // glVertexAttribPointer reads client-side arrays from a direct buffer in native byte
        // order.
        vertices = ByteBuffer.allocateDirect(VERTICES.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(VERTICES).position(0);
    }

    public int getTextureId() {
        return textureId;
    }

    public void drawFrame(SurfaceTexture st) {
        // The matrix belongs to the frame last latched by SurfaceTexture.updateTexImage.
        st.getTransformMatrix(stMatrix);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // The buffer position is the offset GL reads from: 0 starts the position attribute at X,
        // and 3 below skips XYZ so the texture attribute starts at U.
        vertices.position(0);
        GLES20.glVertexAttribPointer(aPositionHandle, 3, GLES20.GL_FLOAT, false, VERTICES_STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aPositionHandle);
        vertices.position(3);
        GLES20.glVertexAttribPointer(aTextureHandle, 2, GLES20.GL_FLOAT, false, VERTICES_STRIDE_BYTES, vertices);
        GLES20.glEnableVertexAttribArray(aTextureHandle);
        GLES20.glUniformMatrix4fv(uSTMatrixHandle, 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinding leaves no external texture bound to unit 0 after the draw.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Builds the program and the external texture the SurfaceTexture is bound to.
     */
    public void surfaceCreated() {
        buildProgram(FRAGMENT_SHADER);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Nearest filtering when minifying, linear when magnifying; external textures accept only
        // CLAMP_TO_EDGE wrapping.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public void changeFragmentShader(String fragmentShader) {
        // Deleting the old program invalidates its handle, so buildProgram looks up the attribute
        // and uniform locations again for the new one.
        GLES20.glDeleteProgram(program);
        // null restores the default fragment shader.
        buildProgram(fragmentShader != null ? fragmentShader : FRAGMENT_SHADER);
    }

    private void buildProgram(String fragmentShader) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A link failure is only logged; the program id is kept and the locations are still read
        // from it.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        aPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        aTextureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        uSTMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile failure is only logged; the shader is still returned and attached, so the
        // failure shows again at link time.
        if (compiled[0] == 0) {
            Log.e(TAG, "could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
