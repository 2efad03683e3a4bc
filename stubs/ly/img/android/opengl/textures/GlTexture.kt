// Stand-in for the host editor: the base of its GL textures. The renderer is not rebuilt; a texture keeps
// its size, and binding it records it as what its texture unit holds.
package ly.img.android.opengl.textures

import android.opengl.GLES20

abstract class GlTexture {
  var width = 0
    protected set
  var height = 0
    protected set

  /** Binds this texture to [textureUnit] (GLES20.GL_TEXTURE0 and on) and points the sampler uniform at it. */
  fun bindTexture(uniformHandle: Int, textureUnit: Int) {
    GLES20.glActiveTexture(textureUnit)
    GLES20.glUniform1i(uniformHandle, textureUnit - GLES20.GL_TEXTURE0)
    boundTextures[textureUnit] = this
  }

  companion object {
    /** The texture that each texture unit holds, keyed by unit. */
    @JvmField
    val boundTextures = java.util.concurrent.ConcurrentHashMap<Int, GlTexture>()
  }
}
