/*
 * Wires one state handler to the background-removal settings, removal state, editor show state and
 * operation, and supplies the pictures, render requests and worker thread that the tests need. The
 * models are fetched from the handler on each access rather than held, and the operation receives
 * events only after a test binds it.
 */
package ly.img.android.pesdk.backend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.util.concurrent.Executors
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxBackgroundRemoveOperation
import ly.img.android.pesdk.backend.operator.rox.models.Request
import org.robolectric.RuntimeEnvironment

/** Joins the module's settings, states and operation as the editor does, on the stand-in state handler. */
class HostFixture {
  val handler = StateHandler()
  val settings get() = handler.getStateModel(BackgroundRemovalSettings::class.java)
  val removalState get() = handler.getStateModel(BackgroundRemovalState::class.java)
  val showState get() = handler.getStateModel(EditorShowState::class.java)
  val operation = RoxBackgroundRemoveOperation()

  fun load(picture: Bitmap) {
    handler.getStateModel(LoadState::class.java).imageSource = LoadState.ImageSource(picture)
  }

  /**
   * The region always covers the whole picture, and preview picks the preview or the export path.
   */
  fun request(picture: Bitmap, preview: Boolean) = Request.obtain().also {
    it.setRegion(MultiRect.obtain(0, 0, picture.width, picture.height))
    it.setIsPreviewMode(preview)
  }

  companion object {
    /** What ML Kit's manifest provider does on a device. */
    fun initMlKit() {
      // A failing getInstance is taken to mean not yet initialized, so later calls skip
      // initializing while an instance is there.
      if (runCatching { MlKitContext.getInstance() }.isFailure) {
        MlKitContext.initialize(RuntimeEnvironment.getApplication(), listOf(CommonComponentRegistrar()))
      }
    }

    /** A white picture, with a red square in the middle of [subjectSize] pixels when it is above 0. */
    fun picture(subjectSize: Int, width: Int = 512, height: Int = 512): Bitmap =
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        // With the default 512 and a subject of 200, the square spans 156 to 356 on both axes; a
        // size of 0 gives an empty rectangle and a plain white picture.
        val left = (width - subjectSize) / 2f
        val top = (height - subjectSize) / 2f
        Canvas(this).drawRect(left, top, left + subjectSize, top + subjectSize, Paint().apply { color = Color.RED })
      }

    /** Runs [block] on a worker thread, as the editor's render thread, and returns its result. */
    fun <T> onWorker(block: () -> T): T = Executors.newSingleThreadExecutor().run {
      // get blocks until the block ends and rethrows its failure wrapped in ExecutionException,
      // and the one-thread executor is shut down either way.
      try { submit(block).get() } finally { shutdown() }
    }
  }
}
