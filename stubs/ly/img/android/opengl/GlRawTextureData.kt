// Stand-in for the host editor: pixels read back from a texture, as ARGB ints, row by row.
package ly.img.android.opengl

import android.graphics.Bitmap

class GlRawTextureData(val width: Int, val height: Int) {
  val pixels = IntArray(width * height)

  /** Writes the pixels into [reuse] when it fits, else into a new bitmap, and returns it. */
  fun loadIntoBitmap(reuse: Bitmap?): Bitmap {
    val bitmap = reuse?.takeIf { it.isMutable && it.width == width && it.height == height && it.config == Bitmap.Config.ARGB_8888 }
      ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
  }
}
