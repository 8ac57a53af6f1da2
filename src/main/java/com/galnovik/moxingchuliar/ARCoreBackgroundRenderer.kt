/*
 * Draws the camera image as a full-screen background with an external OES texture shader.
 * onSurfaceCreated builds the shader program and the camera texture, and setSession or
 * refreshCameraTexture hands that texture name to the ARCore session. Either may run first, so
 * both paths try to bind, and a texture id of 0 means the texture does not exist yet. Each
 * onDrawFrame asks the frame to map fixed quad UVs to the current display, packs them with the
 * quad positions into one direct buffer, and draws a four-vertex triangle strip.
 */
package com.galnovik.moxingchuliar

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log
import com.google.ar.core.Frame
import com.google.ar.core.Session
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * ARCore 相机背景渲染器。在 GLSurfaceView 的 GL 线程里，使用外部纹理(OES)着色器
 * 绘制摄像头画面，并通过 Frame.transformDisplayUvCoords 做正确的 UV 变换。
 */
class ARCoreBackgroundRenderer {

    private var shaderProgram = 0
    /**
     * Stays 0 until onSurfaceCreated generates the texture, and bindCameraTexture treats 0 as
     * nothing to bind yet.
     */
    private var cameraTextureId = 0

    /**
     * Stored so that onSurfaceCreated can bind the new texture to a session that was set before
     * the GL surface existed.
     */
    private var session: Session? = null

    /**
     * 绑定 Session。若相机纹理已生成则立即把纹理名交给会话，
     * 否则在 onSurfaceCreated 生成纹理后再绑定。
     */
    fun setSession(session: Session) {
        this.session = session
        bindCameraTexture(session)
    }

    /**
     * 把当前相机纹理重新绑定到给定会话。
     */
    fun refreshCameraTexture(session: Session) {
        this.session = session
        bindCameraTexture(session)
    }

    private fun bindCameraTexture(session: Session) {
        if (cameraTextureId == 0) return
        // A failing setCameraTextureName is only logged, and the caller gets no error.
        try {
            session.setCameraTextureName(cameraTextureId)
        } catch (e: Exception) {
            Log.w(TAG, "setCameraTextureName skipped: ${e.message}")
        }
    }

    /** 在 GLSurfaceView 的 onSurfaceCreated 中调用，创建 GL 资源。 */
    fun onSurfaceCreated() {
        val vs = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fs = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        shaderProgram = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, vs)
            GLES20.glAttachShader(it, fs)
            GLES20.glLinkProgram(it)
        }

        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        cameraTextureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR,
        )

        // Covers the case where setSession ran before the surface existed: the session was stored
        // then, and the new texture is bound here.
        session?.let { bindCameraTexture(it) }
    }

    /** 在 GLSurfaceView 的 onDrawFrame 中调用。 */
    fun onDrawFrame(frame: Frame) {
        // The depth buffer is cleared too, so anything drawn after the background starts from a
        // fresh depth buffer.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glUseProgram(shaderProgram)

        // 用 transformDisplayUvCoords 给出对应当前屏幕朝向的 UV。
        texCoordInput.position(0)
        // Both buffers are rewound so that the call reads all 8 input floats and writes its 8
        // outputs from the start; the output is rewound again before it is read into t.
        texCoordOutput.position(0)
        frame.transformDisplayUvCoords(texCoordInput, texCoordOutput)
        texCoordOutput.position(0)
        // t holds one transformed (u, v) pair per quad vertex, in the same strip order as
        // QUAD_TEX_COORDS.
        val t = FloatArray(8)
        texCoordOutput.get(t)

        // 交错 x,y,z,u,v —— 顺序与下方 GLES20.glVertexAttribPointer 的步长/偏移完全对应。
        val interleaved = FloatArray(20)
        // Example: vertex i = 2 takes the position QUAD_VERTICES[6..8] = (-1, 1, 0) and the UV
        // pair t[4], t[5], and writes them to interleaved[10..14].
        for (i in 0 until 4) {
            interleaved[i * 5 + 0] = QUAD_VERTICES[i * 3 + 0]
            interleaved[i * 5 + 1] = QUAD_VERTICES[i * 3 + 1]
            interleaved[i * 5 + 2] = QUAD_VERTICES[i * 3 + 2]
            interleaved[i * 5 + 3] = t[i * 2 + 0]
            interleaved[i * 5 + 4] = t[i * 2 + 1]
        }
        // clear() resets the position and limit, so the 20 floats overwrite the previous frame's
        // data in place.
        vertexBuffer.clear()
        vertexBuffer.put(interleaved)
        vertexBuffer.position(0)

        val posAttr = GLES20.glGetAttribLocation(shaderProgram, "a_Position")
        val texAttr = GLES20.glGetAttribLocation(shaderProgram, "a_TexCoord")
        val texUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Texture")

        GLES20.glEnableVertexAttribArray(posAttr)
        // The stride is 20 bytes, which is five 4-byte floats per vertex, and positions start at
        // float 0 of each vertex.
        GLES20.glVertexAttribPointer(posAttr, 3, GLES20.GL_FLOAT, false, 20, vertexBuffer)
        GLES20.glEnableVertexAttribArray(texAttr)
        // FloatBuffer positions count floats, so position 3 is a 12-byte offset that skips x, y
        // and z to reach u and v; the buffer is rewound afterwards.
        vertexBuffer.position(3)
        GLES20.glVertexAttribPointer(texAttr, 2, GLES20.GL_FLOAT, false, 20, vertexBuffer)
        vertexBuffer.position(0)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
        // Texture unit 0 is active and holds the camera texture, so the sampler uniform is set to
        // 0 to read from it.
        GLES20.glUniform1i(texUniform, 0)

        // Four vertices in strip order form two triangles that cover the whole clip-space square
        // from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Disabling the arrays keeps later draws from reading this client-side buffer through
        // these attribute slots.
        GLES20.glDisableVertexAttribArray(posAttr)
        GLES20.glDisableVertexAttribArray(texAttr)
    }

    /**
     * Holds 4 vertices of 5 floats each and is rewritten on every onDrawFrame.
     */
    private val vertexBuffer: FloatBuffer = allocateFloats(20)
    // Frame.transformDisplayUvCoords 使用 DirectBuffer。
    private val texCoordInput: FloatBuffer = allocateFloats(8).apply {
        put(QUAD_TEX_COORDS)
        position(0)
    }
    private val texCoordOutput: FloatBuffer = allocateFloats(8)

    /**
     * Each float takes 4 bytes, and native byte order lets GL read the floats as written.
     */
    private fun allocateFloats(count: Int): FloatBuffer =
        ByteBuffer.allocateDirect(count * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()

    /**
     * Returns the shader handle, or deletes the shader and returns 0 when the compile status is
     * false; the compile log is not read.
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    companion object {
        private const val TAG = "ARCoreRenderer"
        private val VERTEX_SHADER = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }""".trimIndent()

        private val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_TexCoord;
            uniform samplerExternalOES u_Texture;
            void main() {
                gl_FragColor = texture2D(u_Texture, v_TexCoord);
            }""".trimIndent()

        /**
         * Clip-space corners in strip order: bottom-left, bottom-right, top-left, top-right, all
         * at z = 0. QUAD_TEX_COORDS pairs bottom-left with UV (0, 1) and top-left with (0, 0), so
         * v runs opposite to y.
         */
        private val QUAD_VERTICES = floatArrayOf(
            -1f, -1f, 0f,
             1f, -1f, 0f,
            -1f,  1f, 0f,
             1f,  1f, 0f,
        )

        // 作为 transformDisplayUvCoords 的输入 UV（GL_TRIANGLE_STRIP 顺序）。
        private val QUAD_TEX_COORDS = floatArrayOf(
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f,
        )
    }
}
