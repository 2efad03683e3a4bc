// Stand-in for the host editor: the state of the loaded picture.
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.util.Size
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class LoadState : ImglyState() {
  class ImageSource(val bitmap: Bitmap) {
    val size get() = Size(bitmap.width, bitmap.height)
  }

  /** The loaded picture; setting it sends [Event.SOURCE_PRELOADED]. */
  var imageSource: ImageSource? = null
    set(value) {
      field = value
      dispatchEvent(Event.SOURCE_PRELOADED)
    }

  object Event {
    const val SOURCE_PRELOADED = "LoadState.SOURCE_PRELOADED"
  }
}
