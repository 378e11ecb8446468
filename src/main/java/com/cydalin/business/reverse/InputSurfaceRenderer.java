package com.cydalin.business.reverse;

import android.opengl.GLES20;
import android.view.Surface;

import app.opengl.EglCore;
import app.opengl.EglCoreFactory;
import app.opengl.GlProgram;
import app.opengl.MsgFile;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one of FboRender's 2D target textures over the whole encoder input surface and hands it
 * to the encoder, stamped with its presentation time. It is created, used and released on the GL
 * thread that owns the EGL core. The constructor leaves its window surface current there, so the
 * FboRender built next on that thread has a current context.
 */
public class InputSurfaceRenderer {

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "    vTextureCoord = aPosition / 2.0 + 0.5;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final MsgFile windowSurface;
    private final GlProgram program = new GlProgram();
    private final FloatBuffer vertexBuffer;
    private final int aPositionHandle;
    private final int sTextureHandle;

    /**
     * surface is the encoder's input surface; it stays with the encoder.
     */
    public InputSurfaceRenderer(EglCore eglCore, Surface surface) {
        windowSurface = EglCoreFactory.createWindowSurface(eglCore, surface);
        windowSurface.makeCurrent();

        program.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPositionHandle = program.getAttribLocation("aPosition");
        sTextureHandle = program.getUniformLocation("sTexture");

        // The same full-screen quad as FboRender, three floats per vertex.
        vertexBuffer = ByteBuffer.allocateDirect(FboRender.VERTEX_COORDS.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(FboRender.VERTEX_COORDS)).position(0);
    }

    /**
     * Draws textureId (a GL_TEXTURE_2D) into a width x height viewport of the input surface, and
     * swaps it to the encoder with ptsUs as its presentation time.
     */
    public void renderFrame(int textureId, long ptsUs, int width, int height) {
        windowSurface.makeCurrent();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        program.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(sTextureHandle, 0);
        GLES20.glVertexAttribPointer(aPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aPositionHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPositionHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // EGL takes the time in nanoseconds
        windowSurface.setPresentationTime(ptsUs * 1000);
        windowSurface.swapBuffers();
    }

    public void release() {
        program.release();
        windowSurface.release();
    }
}
