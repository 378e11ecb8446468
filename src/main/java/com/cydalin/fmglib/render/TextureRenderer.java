package com.cydalin.fmglib.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.log.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external texture of a SurfaceTexture over the whole current surface. create and draw
 * need the same current GL context.
 */
public class TextureRenderer {

	private static final String VERTEX_SHADER =
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = aPosition;\n" +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	/**
	 * A triangle strip over the whole viewport: x, y, then s, t per vertex.
	 */
	private static final float[] QUAD = {
			-1f, -1f, 0f, 0f,
			 1f, -1f, 1f, 0f,
			-1f,  1f, 0f, 1f,
			 1f,  1f, 1f, 1f,
	};
	/**
	 * The same quad with t turned over, so that rows read back with glReadPixels come top row first.
	 */
	private static final float[] QUAD_FLIPPED = {
			-1f, -1f, 0f, 1f,
			 1f, -1f, 1f, 1f,
			-1f,  1f, 0f, 0f,
			 1f,  1f, 1f, 0f,
	};

	private final float[] texMatrix = new float[16];
	private FloatBuffer quad;
	private FloatBuffer quadFlipped;
	private int program = 0;
	private int textureId = -1;
	private int positionLoc;
	private int textureCoordLoc;
	private int texMatrixLoc;

	public TextureRenderer() {
		quad = toBuffer(QUAD);
		quadFlipped = toBuffer(QUAD_FLIPPED);
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	public int getTextureId() {
		return textureId;
	}

	/**
	 * Builds the program and the external texture that a SurfaceTexture is then made on.
	 */
	public void create() {
		program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
		textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
		texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
		textureId = GlUtil.createTexture();
	}

	/**
	 * Draws the frame last latched by surfaceTexture (updateTexImage), with its transform.
	 *
	 * @param flipped true turns the picture upside down for a read back with glReadPixels
	 */
	public void draw(SurfaceTexture surfaceTexture, boolean flipped) {
		surfaceTexture.getTransformMatrix(texMatrix);
		FloatBuffer vertices = flipped ? quadFlipped : quad;

		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

		vertices.position(0);
		GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(positionLoc);
		vertices.position(2);
		GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(textureCoordLoc);
		GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GlUtil.checkGlError("draw");

		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glDisableVertexAttribArray(textureCoordLoc);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glUseProgram(0);
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			FmgLog.error("FMGGl", "link program: " + GLES20.glGetProgramInfoLog(program));
		}
		// Flagged for deletion; they go with the program.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == GLES20.GL_FALSE) {
			FmgLog.error("FMGGl", "compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
