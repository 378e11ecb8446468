/*
 * Compiles a vertex and a fragment shader from source, links them into one GLES 2 program, and
 * keeps the three object ids for use, uniform and attribute lookups, and release. Every call needs
 * a current GL context on the calling thread. A compile or link failure is logged and leaves the
 * program id at 0 rather than throwing.
 */
package app.opengl;

import android.opengl.GLES20;
import android.opengl.GLException;
import android.util.Log;

public class GlProgram {

    private int programId;
    private int vertexShader;
    private int fragmentShader;


    /**
     * A second call throws while a program exists. Because a failed link leaves programId at 0, a
     * retry is allowed, and so is a new call after release.
     */
    public void createProgram(String vertexSource, String fragmentSource) {
        if (programId != 0) {
            throw new GLException(-1, "Program has already been created!");
        }
        programId = linkProgram(vertexSource, fragmentSource);
    }

    /**
     * Binding program 0 leaves no program in use.
     */
    public void unuse() {
        GLES20.glUseProgram(0);
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public int getUniformLocation(String uniformName) {
        return GLES20.glGetUniformLocation(programId, uniformName);
    }

    /**
     * release first deletes any ids left from an earlier attempt. If either shader fails, 0 is
     * returned without creating a program, and a vertex shader that did compile stays held until
     * release. On a link failure the program is deleted and 0 returned, but both shaders are kept.
     */
    private int linkProgram(String vertexSource, String fragmentSource) {
        release();
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e("CoreGl-GlProgram", "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    /**
     * Returns 0 when glCreateShader fails or compilation fails. A shader that fails to compile is
     * logged with its info log and deleted first.
     */
    private static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == GLES20.GL_FALSE) {
                Log.e("CoreGl-GlProgram",
                        "Could not compile shader:" + shaderType + ", error:" + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Each id is deleted only if nonzero and then zeroed, so a repeated call does nothing more.
     */
    public final void release() {
        if (vertexShader != 0) {
            GLES20.glDeleteShader(vertexShader);
            vertexShader = 0;
        }
        if (fragmentShader != 0) {
            GLES20.glDeleteShader(fragmentShader);
            fragmentShader = 0;
        }
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }

    /**
     * GL returns -1 when the name is not an active attribute of the program.
     */
    public int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(programId, name);
    }
}
