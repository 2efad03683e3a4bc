// Stand-in for the host editor: a mark of its object pool. Nothing is pooled here, so recycling frees nothing.
package ly.img.android.pesdk.backend.model.chunk

class RecyclerMark private constructor() {
  fun recycle() {}

  companion object {
    @JvmStatic
    fun obtain() = RecyclerMark()
  }
}
