/*
 * Shows decoded remote video through OpenGL ES 2. onSurfaceCreated, on the GL thread, makes an
 * external OES texture, the shader program, and a SurfaceTexture with a Surface that the decoder
 * draws into. Each decoded frame triggers onFrameAvailable, which requests a render. onDrawFrame
 * then latches the newest image and draws it over the whole viewport. A snapshot request is
 * handled inside that draw, reading the pixels back before the flag is cleared.
 */
package com.norvato.tlsipsdk.media.video.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.norvato.tlsipsdk.SipSDKManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the remote video on a GLSurfaceView: the decoder renders into a Surface over an external
 * OES texture, and each new frame is drawn as a full-view quad. takeSnapshot saves the next drawn
 * frame through SipSDKManager.captureScreen.
 */
public class RemoteVideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * The texture coordinates pass through SurfaceTexture's transform matrix, which corrects the
     * decoder's orientation and cropping.
     */
    private static final String VERTEX =
            "attribute vec4 aPos; attribute vec2 aTex; uniform mat4 uTex; varying vec2 vTex;"
            + "void main() { gl_Position = aPos; vTex = (uTex * vec4(aTex, 0.0, 1.0)).xy; }";
    /**
     * The extension directive has to come before anything else in the shader, hence the newline
     * that ends it.
     */
    private static final String FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 vTex; uniform samplerExternalOES sTex;"
            + "void main() { gl_FragColor = texture2D(sTex, vTex); }";
    /**
     * Four vertices of interleaved x, y, u, v; drawn as a triangle strip, they cover all of clip
     * space.
     */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private final GLSurfaceView view;
    private final FloatBuffer quad;
    private final float[] texMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int program, width, height;
    /**
     * Volatile because takeSnapshot sets it on the caller's thread and onDrawFrame clears it on
     * the GL thread.
     */
    private volatile boolean snapshotWanted = false;

    public RemoteVideoRenderer(GLSurfaceView view) {
        this.view = view;
        // GL reads this memory directly, so it must be a direct buffer in native byte order.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    /** The surface the video decoder renders into; null until the GL surface exists. */
    public Surface getSurface() {
        return surface;
    }

    public void takeSnapshot() {
        snapshotWanted = true;
        // Forces a draw, so the snapshot is taken even when no new frame arrives.
        view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs again whenever the GL context is recreated, building a new texture, program and
        // Surface, so a decoder holding the old Surface has to call getSurface again.
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        // Bound to the external texture created above; each updateTexImage loads the newest
        // decoded frame into it.
        surfaceTexture = new SurfaceTexture(tex[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Must run on the GL thread with the context current; it drops any older frames that are
        // still queued.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int texCoord = GLES20.glGetAttribLocation(program, "aTex");
        // With a 16-byte stride (four floats), offset 0 reads x, y and offset 2 reads u, v from
        // each vertex.
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (snapshotWanted) {
            snapshotWanted = false;
            // One int per pixel; for example, 1280x720 needs 921600. RGBA bytes in memory match
            // ARGB_8888's layout, so the pixels copy without conversion.
            IntBuffer pixels = IntBuffer.allocate(width * height);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixels);
            Matrix flip = new Matrix();
            // GL rows start at the bottom, so the bitmap is mirrored vertically before it is
            // handed on.
            flip.preScale(1, -1);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
            SipSDKManager.getInstance().captureScreen(bitmap);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // May be called on a thread other than the GL thread; requesting a render defers all
        // texture work to onDrawFrame.
        view.requestRender();
    }
}
