// Stand-in for the host editor: how its undo history restores a settings value.
package ly.img.android.pesdk.backend.model.constant

enum class RevertStrategy {
  PRIMITIVE,
}
