// Stand-in for the host editor: the base of its GL render operations. The host's render chain calls
// render(); the source of an operation is the loaded picture.
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.graphics.Matrix
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBound
import ly.img.android.pesdk.backend.operator.rox.models.Requested

abstract class RoxGlOperation : StateHandlerBound() {
  abstract val estimatedMemoryConsumptionFactor: Float

  /** Set when the operation must be rendered again; the host reads it after a render. */
  @Volatile
  var isDirty = false
    private set

  /** Set when the last render was not the final result. */
  @Volatile
  var isIncomplete = false
    private set

  private var isSetUp = false

  open fun flagAsDirty() {
    isDirty = true
  }

  fun flagAsIncomplete() {
    isIncomplete = true
  }

  open fun setup() {}

  protected abstract fun doOperation(requested: Requested): GlTexture

  /** The host's render call: sets the operation up at the first call, clears its flags and renders. */
  fun render(requested: Requested): GlTexture {
    if (!isSetUp) {
      isSetUp = true
      setup()
    }
    isDirty = false
    isIncomplete = false
    return doOperation(requested)
  }

  fun sourceTextureAsRequested(requested: Requested): GlTexture =
    requestSourceAsTextureOrNull(requested) ?: GlFrameBufferTexture()

  /** The loaded picture's region at the request's sample size, or null while no picture is loaded. */
  fun requestSourceAsTextureOrNull(requested: Requested): GlTexture? {
    val picture = stateHandler?.getStateModel(LoadState::class.java)?.imageSource?.bitmap ?: return null
    val region = requested.region
    val scale = Matrix().apply { setScale(1 / requested.sourceSample, 1 / requested.sourceSample) }
    return GlFrameBufferTexture().apply {
      bitmap = Bitmap.createBitmap(
        picture, region.left.toInt(), region.top.toInt(), region.width.toInt(), region.height.toInt(), scale, true)
    }
  }

  /** A GL object, made once at its first use. */
  inner class SetupInit<T>(create: () -> T) : ReadOnlyProperty<Any?, T> {
    private val value by lazy(create)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
  }
}
