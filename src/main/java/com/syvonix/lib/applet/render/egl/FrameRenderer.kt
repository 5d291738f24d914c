/*
 * Draws one textured quad across the viewport. createTexture makes a texture for the spec's target
 * with linear filtering and edge clamping. drawFrame links the shaders if no program exists yet,
 * binds the texture and passes the caller's texture matrix with the fixed quad and coordinates,
 * draws, and then unbinds everything. After release sets the program to 0, the next drawFrame
 * links a new one. Every call needs the GL context current on the calling thread.
 */
package com.syvonix.lib.applet.render.egl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws a texture of [textureSpec]'s kind over the whole viewport, its coordinates transformed by
 * the frame's matrix (a SurfaceTexture's). Runs on the GL thread whose context is current; the
 * program is made on the first draw.
 */
open class FrameRenderer(private val textureSpec: TextureSpec) {

    /**
     * Zero means no linked program. The three locations below only match the program while it is
     * non-zero.
     */
    private var program = 0
    private var positionLocation = 0
    private var textureCoordLocation = 0
    private var texMatrixLocation = 0

    /**
     * Needs a current context, and leaves the new texture bound to the spec's target.
     * Clamp-to-edge is also the only wrap mode that external OES textures accept.
     */
    fun createTexture(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(textureSpec.target, textures[0])
        GLES20.glTexParameteri(textureSpec.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(textureSpec.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(textureSpec.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(textureSpec.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return textures[0]
    }

    open fun drawFrame(textureId: Int, transformMatrix: FloatArray) {
        if (program == 0) program = createProgram()
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(textureSpec.target, textureId)
        // Passes one column-major 4x4 matrix, which maps each texture coordinate before sampling.
        // GLES 2 requires transpose to be false.
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, transformMatrix, 0)
        GLES20.glEnableVertexAttribArray(positionLocation)
        // A stride of 8 bytes is two four-byte floats, one x,y pair per vertex.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, VERTICES)
        GLES20.glEnableVertexAttribArray(textureCoordLocation)
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, TEXTURE_COORDS)
        // The four strip vertices form two triangles that cover clip space from -1 to 1 on both
        // axes.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The attributes, texture and program are unbound so that later GL work on this context
        // does not inherit them.
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(textureCoordLocation)
        GLES20.glBindTexture(textureSpec.target, 0)
        GLES20.glUseProgram(0)
    }

    /** Frees the program; with [doEglCleanup] false the context is gone already and nothing is deleted. */
    fun release(doEglCleanup: Boolean) {
        // Resetting program to 0 in both cases makes the next drawFrame link a fresh program.
        if (doEglCleanup && program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }

    private fun createProgram(): Int {
        val vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, textureSpec.fragmentShader)
        val created = GLES20.glCreateProgram()
        GLES20.glAttachShader(created, vertex)
        GLES20.glAttachShader(created, fragment)
        GLES20.glLinkProgram(created)
        val status = IntArray(1)
        GLES20.glGetProgramiv(created, GLES20.GL_LINK_STATUS, status, 0)
        // A failed link deletes the program and throws with its log. program stays 0, so the next
        // draw tries again.
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(created)
            GLES20.glDeleteProgram(created)
            throw IllegalStateException("GL program not linked: $log")
        }
        // The locations are cached together with the program that createProgram returns, and
        // drawFrame assigns that program.
        positionLocation = GLES20.glGetAttribLocation(created, "aPosition")
        textureCoordLocation = GLES20.glGetAttribLocation(created, "aTextureCoord")
        texMatrixLocation = GLES20.glGetUniformLocation(created, "uTexMatrix")
        return created
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // 0 is GL_FALSE. The failed shader is deleted before the exception is thrown.
        if (status[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw IllegalStateException("GL shader not compiled: $log")
        }
        return shader
    }

    private companion object {
        /**
         * Passes the position through unchanged and hands the fragment shader the x and y of the
         * texture coordinate multiplied by uTexMatrix.
         */
        const val VERTEX_SHADER = """
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = (uTexMatrix * aTextureCoord).xy;
            }
        """

        /**
         * Vertex i pairs with texture coordinate i, so (-1,-1) samples (0,0) and (1,1) samples
         * (1,1).
         */
        val VERTICES: FloatBuffer = buffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
        val TEXTURE_COORDS: FloatBuffer = buffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))

        /**
         * GL reads these arrays from native memory, so the buffer is direct and in native byte
         * order, at four bytes per float. put moves the position to the end, and position(0)
         * resets it so GL reads from the first value.
         */
        fun buffer(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(values)
                position(0)
            }
    }
}
