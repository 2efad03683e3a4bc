// Stand-in for the host editor: a rectangle in picture pixels.
package ly.img.android.pesdk.backend.model.chunk

class MultiRect private constructor(
  var left: Float,
  var top: Float,
  var right: Float,
  var bottom: Float,
) {
  val width: Float get() = right - left
  val height: Float get() = bottom - top

  /** Swaps top and bottom, as GL's y axis runs upwards. */
  fun flipVertical() {
    top = bottom.also { bottom = top }
  }

  companion object {
    @JvmStatic
    fun obtain(left: Int, top: Int, right: Int, bottom: Int) =
      MultiRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    /** A copy of [rect], recycled with [pool]. */
    @JvmStatic
    fun obtainIn(pool: RecyclerMark, rect: MultiRect) = MultiRect(rect.left, rect.top, rect.right, rect.bottom)
  }
}
