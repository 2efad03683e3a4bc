// Stand-in for the host editor: the state of what its editor view shows.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

class EditorShowState : ImglyState() {
  /** Whether the editor shows the picture over a transparency pattern. */
  var isTransparent = false
    private set

  fun transparencyChanged(transparent: Boolean) {
    isTransparent = transparent
  }
}
