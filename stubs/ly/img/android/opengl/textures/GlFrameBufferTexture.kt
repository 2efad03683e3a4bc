// Stand-in for the host editor: a texture that can be rendered into. It holds a bitmap; as no pixel is
// drawn here, recording only clears it.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import ly.img.android.opengl.GlRawTextureData

class GlFrameBufferTexture : GlTexture() {
  var bitmap: Bitmap? = null
    set(value) {
      field = value
      width = value?.width ?: 0
      height = value?.height ?: 0
    }

  /** Sets the texture's filter; a bitmap has none. */
  fun setBehave(filter: Int) {}

  fun changeSize(like: GlTexture) {
    if (bitmap == null || width != like.width || height != like.height) {
      bitmap = Bitmap.createBitmap(like.width, like.height, Bitmap.Config.ARGB_8888)
    }
  }

  fun startRecord(clear: Boolean, clearColor: Int) {
    if (clear) bitmap?.eraseColor(clearColor)
  }

  fun stopRecord() {}

  /** Reads the pixels into [reuse] when it fits, else into new data; null when the texture holds none. */
  fun copyToRawTextureData(reuse: GlRawTextureData?): GlRawTextureData? {
    val bitmap = bitmap ?: return null
    val data = reuse?.takeIf { it.width == width && it.height == height } ?: GlRawTextureData(width, height)
    bitmap.getPixels(data.pixels, 0, width, 0, 0, width, height)
    return data
  }
}
