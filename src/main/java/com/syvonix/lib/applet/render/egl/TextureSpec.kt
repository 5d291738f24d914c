package com.syvonix.lib.applet.render.egl

import android.opengl.GLES11Ext
import android.opengl.GLES20

/** The kind of texture a renderer samples: a plain 2D one, or an external one (a camera's or a decoder's). */
class TextureSpec(val type: TextureType) {

    enum class TextureType(val target: Int) {
        TEXTURE_2D(GLES20.GL_TEXTURE_2D),
        TEXTURE_EXT(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
    }

    val target: Int get() = type.target

    /** The fragment shader that samples this kind of texture. */
    val fragmentShader: String
        get() = when (type) {
            TextureType.TEXTURE_2D -> """
                precision mediump float;
                varying vec2 vTextureCoord;
                uniform sampler2D sTexture;
                void main() {
                    gl_FragColor = texture2D(sTexture, vTextureCoord);
                }
            """
            TextureType.TEXTURE_EXT -> """
                #extension GL_OES_EGL_image_external : require
                precision mediump float;
                varying vec2 vTextureCoord;
                uniform samplerExternalOES sTexture;
                void main() {
                    gl_FragColor = texture2D(sTexture, vTextureCoord);
                }
            """
        }
}
