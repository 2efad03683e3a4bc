package ly.img.android.pesdk.backend.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * This class provides the basic structure for the mask program.
 *
 */
public abstract class GlProgramBase_Mask extends GlProgram {
    /**
     * -1 means the uniform location has not been looked up yet. It is fetched on first use and
     * cleared again by onHandlesInvalid.
     */
    private int u_image_handle = -1;

    /**
     * With this function you set the input texture uniform.
     *
     * @param u_image This uniform represents the texture which will be the source of the mask process
     */
    public void setUniformImage(GlTexture u_image) {
        if(u_image_handle == -1) {
            u_image_handle = getUniform("u_image");
        }
        // The source image always uses texture unit 0 and the mask uses unit 1, so both samplers
        // stay bound at the same time.
        u_image.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);
    }
    private int u_maskTexture_handle = -1;

    /**
     * With this function you set an "sampler2D" texture to the mask texture uniform.
     *
     * @param u_maskTexture This uniform represents the texture whose alpha masks the source
     */
    public void setUniformMaskTexture(GlTexture u_maskTexture) {
        if(u_maskTexture_handle == -1) {
            u_maskTexture_handle = getUniform("u_maskTexture");
        }
        u_maskTexture.bindTexture(u_maskTexture_handle, GLES20.GL_TEXTURE1);
    }

    @Override
    public void onHandlesInvalid() {
        // The cached locations are no longer valid, so the next setter call looks them up again.
        u_image_handle = -1;
        u_maskTexture_handle = -1;
    }

    /**
     * Creates the program from the mask vertex- and fragment-shader sources.
     */
    public GlProgramBase_Mask() {
        // The output is the source color times the mask alpha, so a mask alpha of 0.5 halves every
        // premultiplied channel. The source is sampled with the background coordinates and the
        // mask with v_texCoord. The type of u_image is the token #INPUT_TYPE.
        super(new GlVertexShader("attribute vec4 a_position;\nattribute vec4 a_texCoord;\nattribute vec4 a_backgroundTexCoord;\n\nvarying vec2 v_texCoord;\nvarying vec2 v_backgroundTexCoord;\n\nvoid main() {\n    gl_Position = a_position;\n    v_texCoord = a_texCoord.xy;\n    v_backgroundTexCoord = a_backgroundTexCoord.xy;\n}"),
                new GlFragmentShader("precision mediump float;\n       \nvarying vec2 v_texCoord;\nvarying vec2 v_backgroundTexCoord;\n       \nuniform #INPUT_TYPE u_image;\nuniform sampler2D u_maskTexture;\n       \nvoid main() {\nvec4 sourceColor = clamp(texture2D(u_image, v_backgroundTexCoord), 0.0, 1.0);\nvec4 maskColor = clamp(texture2D(u_maskTexture, v_texCoord), 0.0, 1.0);\n       \n// This works also of transparent input, because the sourceColor values are already with \"Premultiplied Alpha\"!\ngl_FragColor = sourceColor.rgba * maskColor.a;\n}"));
    }
}
