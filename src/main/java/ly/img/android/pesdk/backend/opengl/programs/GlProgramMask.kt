/*
 * Masks an image: the vertex stage passes positions through unchanged and forwards both texture
 * coordinates. The fragment stage samples the image at the background coordinates and the mask at
 * the texture coordinates. It clamps both samples to 0..1 and scales all four image channels by
 * the mask alpha. Because the input is premultiplied, the result stays premultiplied: pixel (0.4,
 * 0.2, 0.0, 0.8) with mask alpha 0.5 becomes (0.2, 0.1, 0.0, 0.4).
 */
package ly.img.android.pesdk.backend.opengl.programs

import androidx.annotation.WorkerThread

import ly.img.android.pesdk.annotations.gl.GlProgramCreate

/**
 * Multiplies the input image with the alpha of a mask texture.
 */
@WorkerThread
@GlProgramCreate(create = "GlProgramBase_Mask",
vertexShaderCode = """
        attribute vec4 a_position;
        attribute vec4 a_texCoord;
        attribute vec4 a_backgroundTexCoord;

        varying vec2 v_texCoord;
        varying vec2 v_backgroundTexCoord;

        void main() {
            gl_Position = a_position;
            v_texCoord = a_texCoord.xy;
            v_backgroundTexCoord = a_backgroundTexCoord.xy;
        }
    """,
fragmentShaderCode = """
        precision mediump float;
               
        varying vec2 v_texCoord;
        varying vec2 v_backgroundTexCoord;
               
        uniform #INPUT_TYPE u_image;
        uniform sampler2D u_maskTexture;
               
        void main() {
        vec4 sourceColor = clamp(texture2D(u_image, v_backgroundTexCoord), 0.0, 1.0);
        vec4 maskColor = clamp(texture2D(u_maskTexture, v_texCoord), 0.0, 1.0);
               
        // This works also of transparent input, because the sourceColor values are already with "Premultiplied Alpha"!
        gl_FragColor = sourceColor.rgba * maskColor.a;
        }
    """
)
/**
 * Adds nothing of its own, so all program setup comes from GlProgramBase_Mask, the name given in
 * the annotation's create field.
 */
class GlProgramMask : GlProgramBase_Mask()
