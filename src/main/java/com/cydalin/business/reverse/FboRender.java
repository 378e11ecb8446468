package com.cydalin.business.reverse;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.os.Environment;

import app.media.error.SampleException;
import app.opengl.EglCore;
import app.opengl.GlException;
import app.opengl.GlProgram;
import com.cydalin.common.log.LogManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external OES input texture into one of taskSize RGBA 2D textures through a single
 * framebuffer. Every GL call here needs the owning EGL context current on the calling thread.
 */
public class FboRender {

    private static final String TAG = "Reverse-FboRender";
    /**
     * Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right,
     * with three floats per vertex. The shader reads aPosition as vec2, so the z component is
     * dropped.
     */
    public static final float[] VERTEX_COORDS;
    // 转换矩阵，用来垂直翻转视频帧
    public static final float[] FLIP_MATRIX;

    static {
        String debugDir = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/testgy";
        VERTEX_COORDS = new float[] {
            -1.0f, -1.0f, 0,
            1.0f, -1.0f, 0,
            -1.0f, 1.0f, 0,
            1.0f, 1.0f, 0
        };
        // Column-major, so y' = 1 - y and x is unchanged. Texture coordinate (0, 0) maps to (0,
        // 1), and (1, 1) maps to (1, 0).
        FLIP_MATRIX = new float[] {
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1
        };
    }

    private final int width;
    private final int height;
    private final GlProgram program = new GlProgram();
    private final int[] textureIds;
    /**
     * -1 means no target has been chosen yet. renderCurrent and getCurrentTexture both reject it.
     */
    private volatile int currentIndex = -1;

    private FloatBuffer vertexBuffer; // 顶点坐标
    private int aPositionHandle;
    private int mTransformHandle; // 顶点着色器和片段着色器存在数据交换，交换变量（如：uniform、varying、attribute等），交换变量的存储空间句柄
    private int mRotationHandle; // 旋转矩阵句柄
    private int mFlipScaleHandle; // 翻转缩放句柄

    private int textureId; // 离屏纹理ID（OES 类型，作为绘制的输入纹理）
    private int framebufferId; // 离屏渲染缓冲区

    // Longest wait for a decoded frame to be drawn
    private static final long FRAME_TIMEOUT_MS = 2500;

    /**
     * The decoder renders into this SurfaceTexture on the OES input texture.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Off while seeking: frames that arrive then are taken from the SurfaceTexture but not drawn.
     */
    private volatile boolean rendering = false;
    /**
     * Guards the last drawn target and pts, which awaitFrame waits on.
     */
    private final Object frameLock = new Object();
    private int drawnIndex = -1;
    private long drawnPtsUs = -1;
    private RuntimeException drawError;

    /**
     * taskSize is the number of target textures created. width and height size each target and the
     * viewport.
     */
    public FboRender(int width, int height, int taskSize) {
        this.width = width;
        this.height = height;
        this.textureIds = new int[taskSize];
    }

    /**
     * Built on the GL thread of eglCore, whose context is already current there (the input
     * surface renderer made it current). Initializes the program and textures, then the decoder's
     * SurfaceTexture on the OES input texture. Its frames arrive on that thread's looper.
     */
    public FboRender(EglCore eglCore, int width, int height, int taskSize) {
        this(width, height, taskSize);
        initialize();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                drawFrame();
            }
        });
    }

    /**
     * Runs on the GL thread for each decoded frame: takes it into the OES texture and, while
     * rendering is on, draws it into the current target.
     */
    private void drawFrame() {
        if (surfaceTexture == null) {
            return;
        }
        surfaceTexture.updateTexImage();
        if (!rendering) {
            return;
        }
        synchronized (frameLock) {
            try {
                renderCurrent();
                drawnIndex = currentIndex;
                drawnPtsUs = surfaceTexture.getTimestamp() / 1000;
            } catch (RuntimeException e) {
                drawError = e;
            }
            frameLock.notifyAll();
        }
    }

    /**
     * Turning rendering on forgets the last drawn frame, so awaitFrame only accepts frames drawn
     * from then on.
     */
    public void setRendering(boolean rendering) {
        synchronized (frameLock) {
            drawnIndex = -1;
            drawnPtsUs = -1;
            this.rendering = rendering;
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Waits until the decoded frame of ptsUs has been drawn into the current target, and returns
     * that target texture. Frames left over from a seek carry earlier times and do not count.
     */
    public int awaitFrame(long ptsUs) throws SampleException, GlException {
        long deadline = System.nanoTime() / 1000000 + FRAME_TIMEOUT_MS;
        synchronized (frameLock) {
            while (drawnIndex != currentIndex || drawnPtsUs < ptsUs) {
                if (drawError != null) {
                    throw new GlException("Draw frame err: " + drawError);
                }
                long left = deadline - System.nanoTime() / 1000000;
                if (left <= 0) {
                    throw new GlException("No frame drawn for pts=" + ptsUs);
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    throw new SampleException("Cancel when await frame pts=" + ptsUs);
                }
            }
        }
        return getCurrentTexture();
    }

    /**
     * Apply the program, bind the OES texture, fill fragment shader params, draw by vertex and fragment shaders, and output texture to fbo
     */
    private void drawTexture(int baseId, int posX, int posY, int w, int h) {
        // 用来设置OpenGL的绘图区域的位置和大小。视口通常与窗口大小相同，但也可以是窗口的一部分
        GLES20.glViewport(posX, posY, w, h);
        // 在OpenGL中，所有的操作都是在一个状态机上进行的，这个状态机包括许多状态变量
        // 这些变量可以通过各种OpenGL函数来设置
        // 然后，绘制命令会根据这些状态变量来确定如何绘制
        // 用于设置清除屏幕时的颜色值
        GLES20.glClearColor(0, 0, 0, 1);
        // 用于清除缓冲区。在OpenGL中，有颜色缓冲区、深度缓冲区和模板缓冲区
        // 这个函数可以同时清除这些缓冲区的一个或多个
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // 使用着色器程序
        program.use();
        // 这行代码的作用是激活一个纹理单元。在OpenGL中，纹理可以被加载到纹理内存中的任何位置
        // 这些位置，或称作纹理单元，通过一个索引来标识
        // GL_TEXTURE0 是一个常量，表示第一个纹理单元
        // 激活一个纹理单元后，所有后续的纹理操作（如绑定纹理、设置纹理参数等）都会应用到这个纹理单元
        // 因此，glActiveTexture 是在使用纹理之前必须调用的一个函数
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // 调用之后，所有对 GL_TEXTURE_EXTERNAL_OES 的操作（如设置纹理参数，绑定图像等）都会作用在 baseId 指定的纹理上
        // GL_TEXTURE_EXTERNAL_OES : MediaCodec 创建的纹理（视频会被解码到的那个面）的类型
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, baseId);
        // 将顶点着色器的 position 属性与buffer中的顶点数据绑定在一起
        // aPositionHandle保存位置属性句柄
        GLES20.glVertexAttribPointer(aPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        // 使属性数组有效
        // 启用或禁用顶点属性数组。顶点属性是指在顶点着色器中用于计算顶点位置和颜色等的输入数据
        // 如果一个顶点属性数组被启用，那么OpenGL在进行渲染时会从该数组中读取数据
        GLES20.glEnableVertexAttribArray(aPositionHandle);
        // 使用当前绑定的顶点数据绘制几何图元，以下参数表示
        // 1. 图元类型（GL_TRIANGLES/GL_TRIANGLE_STRIP/GL_LINES 等等）
        // 2. first 参数表示要绘制的顶点在顶点数组中的起始索引
        // 3. count 参数表示要绘制的顶点数量
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // 阻塞指令，使其他GPU运算指令未结束之前，不能运行GLES20.glFinish()之后的指令
        GLES20.glFinish();
    }

    private void initProgram() {
        // The vertex stage maps aPosition (-1..1) to texture coordinates. With zero rotation and
        // scale (1, 1), (-1, -1) gives (0, 0) and (1, 1) gives (1, 1). uMTransform is applied
        // next; with FLIP_MATRIX those become (0, 1) and (1, 0).
        program.createProgram(
            """
                precision highp float;
                attribute vec2 aPosition;
                varying vec2 vTextureCoord;
                uniform mat4 uMTransform;
                uniform mat2 uMRotation;
                uniform vec2 uMFlipScale;
                void main()
                {
                   gl_Position = vec4(aPosition, 0.0, 1.0);
                   vec2 coord = uMFlipScale * (aPosition / 2.0 * uMRotation) + 0.5;
                   vTextureCoord = (uMTransform * vec4(coord, 0.0, 1.0)).xy;
                }""",
            """
                #extension GL_OES_EGL_image_external : require
                precision mediump float;
                varying vec2 vTextureCoord;
                uniform samplerExternalOES sTexture;
                void main() {
                  gl_FragColor = texture2D(sTexture, vTextureCoord);
                }
                """);

        // Each lookup returns -1 if the name is absent or was optimised out of the linked program.
        // The thrown GLException carries the pending GL error, or GL_NO_ERROR when none was
        // raised.
        aPositionHandle = program.getAttribLocation("aPosition");

        int error = checkGlError("glGetAttribLocation aPosition");
        if (aPositionHandle == -1) {
            throw new GLException(error, "Could not get attrib location for aPosition");
        }

        mTransformHandle = program.getUniformLocation("uMTransform");
        error = checkGlError("glGetAttribLocation uMTransform");
        if (mTransformHandle == -1) {
            throw new GLException(error, "Could not get attrib location for uMTransform");
        }

        mRotationHandle = program.getUniformLocation("uMRotation");
        error = checkGlError("glGetUniformLocation uMRotation");
        if (mRotationHandle == -1) {
            throw new GLException(error, "Could not get attrib location for uMRotation");
        }

        mFlipScaleHandle = program.getUniformLocation("uMFlipScale");
        error = checkGlError("glGetUniformLocation uMFlipScale");
        if (mFlipScaleHandle == -1) {
            throw new GLException(error, "Could not get attrib location for uMFlipScale");
        }
    }

    private void initBuffers() {
        // 12 floats * 4 bytes = 48 bytes. glVertexAttribPointer needs direct, native-order memory.
        // The position is reset to 0 so GL reads from the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(VERTEX_COORDS)).position(0);

        // Order is target textures, then the OES input texture, then the framebuffer. Nothing is
        // attached until attachTexture.
        createTextureBuffers();
        createOffscreenTexture();
        createFramebuffer();
    }

    private void setupDefaults() {
        // glUniform* writes to the program currently in use, so it must be active before the
        // defaults below. setRotation, setFlipScale and setTransform called later also need this
        // program in use.
        program.use();

        // initialize with default values
        setRotation(0);
        setFlipScale(1f, 1f);
        setTransform(FLIP_MATRIX);
    }

    private void createTextureBuffers() {
        /* Generates n texture names, and places them in the array textures.
           The generated textures have no dimensionality. textureIds为保存texture的数组
           Each generated texture is guaranteed not to have been previously used prior to this call.
           (such as by glBindTexture). The names in textures might not be small unsigned integers. */
        GLES20.glGenTextures(textureIds.length, textureIds, 0);
        //判断创建是否成功
        checkGlError("glGenTextures buffer textures");

        initTextureParams();
    }

    private void createFramebuffer() {
        // 生成一个OpenGL帧缓冲对象（ Framebuffer Object ，FBO），用于离屏渲染
        final int[] framebuffers = new int[1];
        // Only the name is created here. The color attachment is set on every draw in
        // attachTexture.
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        checkGlError("glGenFramebuffers");
        // 生成的帧缓冲ID保存在 framebuffers 中
        framebufferId = framebuffers[0];
    }

    private void createOffscreenTexture() {
        final int[] textures = new int[1];
        // This is the input texture returned by getTextureId. The fragment shader samples it as
        // samplerExternalOES, so it is only ever bound to GL_TEXTURE_EXTERNAL_OES.
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // 纹理绑定到 texture
        // GL_TEXTURE_EXTERNAL_OES : Android MediaCodec 通常被配置为使用一个纹理目标 GL_TEXTURE_EXTERNAL_OES，该纹理从解码器接收帧数据
        // textureId 纹理使用 GL_TEXTURE_EXTERNAL_OES 类型绑定，
        // 这样它就可以直接用于渲染从媒体解码器传入的帧，而无需额外的图像格式转换步骤
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        checkGlError("glBindTexture " + textureId);
        // 设置把纹理绑定到某个图元(如三角形)上，然后对这个图元进行缩小(GL_TEXTURE_MIN_FILTER)或放大(GL_TEXTURE_MAG_FILTER)操作时，纹理将如何确定所取的颜色值
        // GLES20.GL_NEAREST : 取距离映射后点距离最近的像素作为最终的颜色值
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        // GLES20.GL_LINEAR : 取附近的像素，并对这些颜色值进行插值，从而采样得最终颜色值
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // p1 : GL_TEXTURE_WRAP_S水平 / GL_TEXTURE_WRAP_T垂直
        // p2 : GLES20.GL_CLAMP_TO_EDGE / GLES20.GL_REPEAT
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        // External OES textures allow only GL_CLAMP_TO_EDGE wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        //判断纹理使用是否成功
        checkGlError("offscreen texture glTexParameter");
        // We should detach texture from target
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
    
    private void initTextureParams() {
        // Each target gets empty storage (null data) of width * height * 4 bytes. At 1920x1080
        // that is 8,294,400 bytes per texture, times taskSize.
        for (int i = 0; i < textureIds.length; i++) {
            //glBindTexture参数分别为纹理类型和纹理
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            //将图像数据同纹理绑定起来
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            //GL_LINEAR线性滤波，不能设为GL_MIPMAP_NEAREST、GL_MIPMAP_LINEAR等类型
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            //GL_LINEAR线性滤波
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            //GL_CLAMP_TO_EDGE纹理坐标截取到0～1，GL_REPEAT重复
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Unbind so later GL_TEXTURE_2D calls cannot change the last target texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }


    /**
     * Draws the OES input into textureId, which must be a GL_TEXTURE_2D with storage, such as an
     * entry of textureIds. Throws GLException if the framebuffer is incomplete. Because drawing
     * ends with glFinish, the texture holds the finished frame on return.
     */
    public void attachTexture(int textureId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            LogManager.error(TAG, "glFramebufferTexture2D - Frame buffer is not complete, err: " + Integer.toHexString(status));
            throw new GLException(status, "glFramebufferTexture2D - Frame buffer is not complete, err: " + Integer.toHexString(status));
        }

        // this.textureId is the OES input. It is distinct from the textureId parameter, which
        // receives the output.
        drawTexture(this.textureId, 0, 0, width, height);
        // 解绑
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Deletes the SurfaceTexture, program, framebuffer, input texture and all target textures. The
     * instance cannot be used afterwards, and the same context must be current.
     */
    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        program.release();
        GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        //第一个参数为纹理数量，第二个参数即为纹理Id数组
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    /**
     * Renders into the target at currentIndex. An unset or out-of-range index is logged and
     * skipped rather than thrown.
     */
    public void renderCurrent() {
        LogManager.debug(TAG, "rend fbo to index: " + currentIndex);
        if (currentIndex < 0 || currentIndex >= textureIds.length) {
            LogManager.error(TAG, "rend fbo: " + currentIndex + " / " + textureIds.length);
            return;
        }
        attachTexture(textureIds[currentIndex]);
    }

    /**
     * Order matters: setupDefaults needs the handles from initProgram, and any draw needs the
     * textures from initBuffers.
     */
    public void initialize() {
        initProgram();
        setupDefaults();
        initBuffers();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * rotateRad is in radians. 0 uploads the identity [1, 0, 0, 1] in column-major order.
     */
    public void setRotation(float rotateRad) {
        final float sin = (float) Math.sin(rotateRad);
        final float cos = (float) Math.cos(rotateRad);

        final float[] rotScale = new float[4];
        rotScale[0] = cos;
        rotScale[1] = sin;
        rotScale[2] = -sin;
        rotScale[3] = cos;

        GLES20.glUniformMatrix2fv(mRotationHandle, 1, false, rotScale, 0);
    }

    public void setFlipScale(float flipScaleH, float flipScaleV) {
        GLES20.glUniform2f(mFlipScaleHandle, flipScaleH, flipScaleV);
    }

    public void setTransform(float[] transform) {
        GLES20.glUniformMatrix4fv(mTransformHandle, 1, false, transform, 0);
    }

    /**
     * An invalid index throws an unchecked exception and leaves currentIndex unchanged.
     */
    public void setCurrentIndex(int index) {
        if (index < 0 || index >= textureIds.length) {
            throw new ArrayIndexOutOfBoundsException("Invalid texture index=" + index);
        }
        currentIndex = index;
    }

    /**
     * Throws while no valid index is set, for example the initial -1.
     */
    public int getCurrentTexture() throws GlException {
        if (currentIndex < 0 || currentIndex >= textureIds.length) {
            throw new GlException("Invalid texture index=" + currentIndex);
        }
        return textureIds[currentIndex];
    }

    /**
     * Logs and returns the first pending GL error, or returns GL_NO_ERROR if there is none.
     */
    private static int checkGlError(String msg) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            LogManager.error(TAG, msg + ": glError 0x" + Integer.toHexString(error));
            return error;
        }
        return GLES20.GL_NO_ERROR;
    }


}
