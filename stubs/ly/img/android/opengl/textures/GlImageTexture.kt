// Stand-in for the host editor: a texture uploaded from a bitmap, which it keeps.
package ly.img.android.opengl.textures

import android.graphics.Bitmap

class GlImageTexture private constructor() : GlTexture() {
  var bitmap: Bitmap? = null
    private set

  fun setBitmapFromWorker(bitmap: Bitmap) {
    this.bitmap = bitmap
    width = bitmap.width
    height = bitmap.height
  }

  object Create {
    /** A texture sampled with linear filtering. */
    fun LINEAR() = GlImageTexture()
  }
}
